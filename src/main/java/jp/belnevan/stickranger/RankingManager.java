/*
 * Keeps a ranking table per stage, where each rank row holds four ints stored as parallel arrays,
 * ordered by descending primary value when filled through insert. The constructor allocates
 * stage-by-rank zeroed tables and immediately loads any saved files. Saved data is one private
 * text file per stage, named ranking plus the stage index with a .dat suffix, with one
 * comma-separated line per row. Reads of a bad stage or rank return 0, indistinguishable from an
 * empty slot. Changes stay in memory until save is called.
 */
package jp.belnevan.stickranger;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class RankingManager {

 public final class RankingData {
  int primary[];
  int secondary[];
  int tertiary[];
  int quaternary[];

  public RankingData(int num) {
   primary = new int[num];
   secondary = new int[num];
   tertiary = new int[num];
   quaternary = new int[num];
   for (int i = 0; i < num; i++) {
    primary[i] = secondary[i] = tertiary[i] = quaternary[i] = 0;
   }
  }

  public void set(int index, int primary, int secondary, int tertiary, int quaternary) {
   // An out-of-range index is ignored without error.
   if (index < 0 || index >= this.primary.length) return;
   
   this.primary[index] = primary;
   this.secondary[index] = secondary;
   this.tertiary[index] = tertiary;
   this.quaternary[index] = quaternary;
  }
  // Inserts the entry before the first row whose primary value is not greater, shifting the rest down; returns that rank or -1
  public int insert(int primary, int secondary, int tertiary, int quaternary) {
   int ranking = -1;
   int ins1 = primary;
   int ins2 = secondary;
   int ins3 = tertiary;
   int ins4 = quaternary;
   int num = this.primary.length;
   // The loop carries the displaced row downward, and the last carried row falls off. For example,
   // with primaries [50,30,10], inserting 30 swaps in at index 1 because 30<=30, then pushes the
   // old 30 into index 2 and drops 10, giving [50,new 30,old 30] and returning 1. A new entry
   // therefore ranks above an equal one. A value below every row changes nothing and returns -1.
   for (int i = 0; i < num; i++) {
    if (this.primary[i] <= ins1) {
     int tmp1 = this.primary[i]; this.primary[i] = ins1; ins1 = tmp1;
     int tmp2 = this.secondary[i]; this.secondary[i] = ins2; ins2 = tmp2;
     int tmp3 = this.tertiary[i]; this.tertiary[i] = ins3; ins3 = tmp3;
     int tmp4 = this.quaternary[i]; this.quaternary[i] = ins4; ins4 = tmp4;
     if (ranking == -1) ranking = i;
    }
   }
   return ranking;
  }
 }

 RankingData data[];
 Context context;

 public RankingManager(Context context, int stage, int rank) {
  this.context = context;
  this.data = new RankingData[stage];
  for (int i = 0; i < stage; i++) {
   this.data[i] = new RankingData(rank);
  }
  this.load();
 }

 public int v0(int stage, int rank) {
  if (stage < 0 || stage >= this.data.length || rank < 0 || rank >= this.data[stage].primary.length) return 0;
  return this.data[stage].primary[rank];
 }
 public int v1(int stage, int rank) {
  if (stage < 0 || stage >= this.data.length || rank < 0 || rank >= this.data[stage].secondary.length) return 0;
  return this.data[stage].secondary[rank];
 }
 public int v2(int stage, int rank) {
  if (stage < 0 || stage >= this.data.length || rank < 0 || rank >= this.data[stage].tertiary.length) return 0;
  return this.data[stage].tertiary[rank];
 }
 public int v3(int stage, int rank) {
  if (stage < 0 || stage >= this.data.length || rank < 0 || rank >= this.data[stage].quaternary.length) return 0;
  return this.data[stage].quaternary[rank];
 }
 public void set(int stage, int rank, int primary, int secondary, int tertiary, int quaternary) {
  if (stage < 0 || stage >= this.data.length) return;
  this.data[stage].set(rank, primary, secondary, tertiary, quaternary);
 }
 public int insert(int stage, int primary, int secondary, int tertiary, int quaternary) {
  // A bad stage returns -1, the same as a score that did not place.
  if (stage < 0 || stage >= this.data.length) return -1;
  return this.data[stage].insert(primary, secondary, tertiary, quaternary);
 }

 public void save() {
  for (int i = 0; i < this.data.length; i++) {
   String data = new String();
   String filename = "ranking"+i+".dat";
   int max = this.data[i].primary.length;
   for (int j = 0; j < max; j++) {
    // Each row becomes a line of the form primary,secondary,tertiary,quaternary.
    data += this.data[i].primary[j] + "," + this.data[i].secondary[j] + "," + this.data[i].tertiary[j] + "," + this.data[i].quaternary[j] + "\n";
   }
   // MODE_PRIVATE replaces the previous file. Open and write errors are swallowed, so the caller
   // gets no signal.
   try (FileOutputStream fileOutputStream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
    fileOutputStream.write(data.getBytes("UTF-8"));
   } catch (FileNotFoundException exception) {
   } catch (IOException exception) {
   }
  }
 }
 public void load() {
  for (int i = 0; i < this.data.length; i++) {
   String filename = "ranking"+i+".dat";
   // A stage with no saved file keeps its zeroed rows.
   if (!this.context.getFileStreamPath(filename).exists()) continue;
   try (FileInputStream fileInputStream = context.openFileInput(filename)) {
    int length = fileInputStream.available();
    byte buf[] = new byte[length];
    fileInputStream.read(buf);
    String buf_str = new String(buf);
    String ranking[] = buf_str.split("\n");
    int max = this.data[i].primary.length;
    // Lines beyond the table size are ignored. If there are fewer lines, the remaining rows keep
    // their current values.
    for (int j = 0; j < max && j < ranking.length; j++) {
     String param[] = ranking[j].split(",");
     // Lines with fewer than four fields are skipped, leaving that row unchanged.
     if (param.length >= 4) this.data[i].set(j, Integer.parseInt(param[0]), Integer.parseInt(param[1]), Integer.parseInt(param[2]), Integer.parseInt(param[3]));
    }
   } catch (FileNotFoundException exception) {
   } catch (IOException exception) {
   }
  }
 }
}
