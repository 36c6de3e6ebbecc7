/*
 * Manages the player's online versus parties. It keeps a persistent, checksummed client ID and
 * lists, registers and deletes up to ten parties on a score server. It also runs a match against
 * an opponent the player picks in a web page. The entry requests reqParty, addParty, delParty and
 * vs refuse to start while Connection reports another transfer; otherwise they set status to
 * SR_RUNNING and send through Connection.send. Each listener passes a type code, 0 to 4 for list,
 * register, delete, pre-match and post-match, to ConnectionError or ConnectionFinished, which
 * parse the reply into the per-slot arrays, set the final status and call showAlertView. A match
 * runs in order: setSelectParty, vs, RangerWebDone with the opponent's data, then vs1 with the
 * first result's save data.
 */
package jp.belnevan.stickranger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.UUID;

/**
 * Implements RangerDialogInterface so the registration dialog opened by addParty can report back
 * through RangerDialogDone or RangerDialogCancel.
 */
public final class RangerVS implements RangerDialogInterface {
	/* 通信状態 */
	private static final int SR_IDLE = 0;		// 何も通信していない
	private static final int SR_RUNNING = 1;	// 処理を実行中
	private static final int SR_OK = 2;			// 処理完了
	private static final int SR_CANCEL = 3;		// 通信キャンセル
	private static final int SR_ERROR = 4;		// 通信エラー発生
	
	/* パーティ数 */
	private static final int SR_PARTY_MAX = 11;				// パーティ総数（自分１０・相手１）
	private static final int SR_ENEMY_PARTY = SR_PARTY_MAX-1;	// 相手のパーティ番号
	
	/**
	 * Eight characters returned by CreateID, persisted under the preference key sr_id and sent as
	 * parameter a in every server request.
	 */
	public String srid;					// ID
	private FragmentActivity activity;	// 親アクティビティ

	/**
	 * Fixed at 120 by the constructor; it is sent as e when registering and as ver to the versus
	 * page.
	 */
	private int ver;					// バージョン
	/**
	 * Count of filled own slots; it is reset to 0 when a list, register or delete reply yields a
	 * result line, then increased once per data row.
	 */
	public int party_num;				// パーティ数
	/**
	 * -1 means no selection; vs, delParty, RangerWebDone, vs1 and the type 4 result parsing all
	 * index the arrays with it.
	 */
	private int party_i;				// 選択パーティ(登録時・変更時・操作時に使用)
	private int vs_time;				// 次回対戦までの待ち時間(秒)
	/**
	 * Public; set to SR_RUNNING when a request starts and to SR_OK, SR_CANCEL or SR_ERROR by the
	 * completion, cancel and error paths.
	 */
	public int status;					// 通信状態
	/**
	 * Used to post alerts, dialogs and sends as Runnables instead of running them inside the
	 * calling method.
	 */
	private Handler handler;			// ハンドラー
	/**
	 * Held between addParty and RangerDialogDone because the name and comment arrive later through
	 * the dialog.
	 */
	private String savedata;			// 登録したいセーブデータ
	boolean lang_ja;					// 言語が日本語
	/**
	 * Parallel arrays: index k of each one describes the same party.
	 */
	private String[] psavedata = new String[SR_PARTY_MAX];	// セーブデータ
	private int[] pno = new int[SR_PARTY_MAX];				// ユーザーデータ番号
	private int[] pver = new int[SR_PARTY_MAX];				// バージョン
	private String[] pname = new String[SR_PARTY_MAX];		// パーティーネーム
	private String[] pcomment = new String[SR_PARTY_MAX];	// パーテイーコメント
	private int[] pwin = new int[SR_PARTY_MAX];				// 勝ち回数
	private int[] plose = new int[SR_PARTY_MAX];			// 負け回数
	private int[] pper = new int[SR_PARTY_MAX];				// 勝率(%)
	private long[] ptime = new long[SR_PARTY_MAX];			// パーティ作成日時
	/**
	 * Kept as a field so the Runnable posted by vs1 reads the value passed in.
	 */
	private String vs_save_pool;		// 対戦用プレイヤーセーブデータ

	/*
	 * constructor
	 */
	public RangerVS(FragmentActivity activity, Handler handler) {
		// 親アクティビティ
		this.activity = activity;
		this.handler = handler;
		// 日本語環境
		lang_ja = Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage());

		// 初期化
		ver				= 120;
		party_num		= 0;
		party_i			= -1;
		vs_time			= 0;
		status			= SR_IDLE;
		savedata		= null;
		for (int i=0; i<SR_PARTY_MAX; i++) {
			pver[i]			= 0;
			pno[i]			= 0;
			psavedata[i]	= null;
			pcomment[i]		= null;
			pname[i]		= null;
			pper[i]			= 0;
			plose[i]		= 0;
			pwin[i]			= 0;
			ptime[i]		= 0;
		}

		// 自分のIDを作成（アプリ内固有・変更不可・不正コード不可）
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.activity.getApplicationContext());
		// A missing stored ID is read as an empty string, fails CreateID's length check and is
		// replaced by a freshly generated one.
		this.srid = CreateID(preferences.getString("sr_id", ""));
		// 既に設定したIDと異なる場合のみ
		if (!this.srid.equals(preferences.getString("sr_id", ""))) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("sr_id", this.srid);
			editor.commit();		// 保存
		}
	}	
	
	/** 
	 * クライアントIDを作成・チェック 
	 */
	private String CreateID(String src_rid) {
		// 文字コード
		byte[] base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".getBytes();
		// 62 characters, so every character index is 0 to 61 and the check character is base[sum %
		// 62].
		int mod = base.length;			// 文字総数
		boolean err = true;				// 不正コード

		// Validation needs exactly eight characters; null or any other length goes straight to
		// regeneration.
		if ((src_rid != null) && (src_rid.length() == 8)) {
			byte[] dst = src_rid.getBytes();
			int sum = 0;
			int i, j;
			err = false;
			// 8文字目はIDコード（0-6文字目の合計値をmodで割った余り）
			for(i=0; i<7; i++) {				// 0-6文字
				for(j=0; j<mod; j++) {
					if (dst[i] == base[j]) {	// 文字コード一致
						sum += j;				// 合計値計算
						break;
					}
				}
				if (j >= mod) {					// 不正文字・不正コード
					err = true;
					break;
				}
			}
			if (!err) {							// 正常文字
				if (dst[7] != base[sum%mod]) {	// 不正コード
					err = true;
				}
			}
		}
		
		if (!err) {								// 正常コード
			return src_rid;
		}
		
		// 不正IDの場合は再生成
		int[] code = new int[8];
		// ランダムコード作成
		UUID uuid = UUID.randomUUID();
		long mostbits = uuid.getMostSignificantBits();
		long leastbits = uuid.getLeastSignificantBits();
		// Splits the random UUID into eight 16-bit values from 0 to 65535; the loop below reads
		// only the first seven.
		code[0] = (int)((leastbits >> 0) & 0xffff);
		code[1] = (int)((leastbits >> 16) & 0xffff);
		code[2] = (int)((leastbits >> 32) & 0xffff);
		code[3] = (int)((leastbits >> 48) & 0xffff);
		code[4] = (int)((mostbits >> 0) & 0xffff);
		code[5] = (int)((mostbits >> 16) & 0xffff);
		code[6] = (int)((mostbits >> 32) & 0xffff);
		code[7] = (int)((mostbits >> 48) & 0xffff);

		byte[] src = new byte[8];
		int sum = 0;
		// 先頭７桁はランダムコードから生成
		for(int i=0; i<7; i++) {
			// Reducing mod 62 turns each value into a base index, and the running sum yields the
			// check character, so a generated ID always passes the validation above.
			code[i] %= mod;
			sum += code[i];
			src[i] = base[code[i]];
		}
		// ８桁目はIDコード
		src[7] = base[sum%mod];

		return new String(src);
	}
	
	/**
	 * 選択パーティの選択
	 */
	public void setSelectParty(int index) {
		// An out-of-range index is ignored and the previous selection, possibly -1, stays.
		if ((index >= 0) && (index < this.party_num)) {
			this.party_i = index;
		}
	}

	/**
	 * 選択パーティの取得
	 */
	public int getSelectParty() {
		return this.party_i;
	}
	
	/*
	 * 対戦の待ち時間（秒）
	 */
	public int vs_time() {
		return this.vs_time;
	}
	
	/*
	 * セーブデータ取得
	 */
	public String savedata(int i) {
		// Valid indexes are the filled own slots below party_num plus the opponent slot; any other
		// index yields an empty string instead of an exception, though the opponent entry is still
		// null until RangerWebDone fills it.
		if (((i >= 0) && (i < this.party_num)) ||
				(i == SR_ENEMY_PARTY)) {
			return this.psavedata[i];
		}else {
			return "";
		}
	}
	
	/*
	 * パーティーネーム取得
	 */
	public String name(int i) {
		if (((i >= 0) && (i < this.party_num)) ||
				(i == SR_ENEMY_PARTY)) {
			return this.pname[i];
		}else {
			return "";
		}
	}
	
	/*
	 * パーティーコメント取得
	 */
	public String comment(int i) {
		if (((i >= 0) && (i < this.party_num)) ||
				(i == SR_ENEMY_PARTY)) {
			return this.pcomment[i];
		}else {
			return "";
		}
	}

	/*
	 * 勝ち数取得
	 */
	public int win(int i) {
		// Same index rule as the string accessors; an out-of-range index gives 0.
		if (((i >= 0) && (i < this.party_num)) ||
				(i == SR_ENEMY_PARTY)) {
			return this.pwin[i];
		}else {
			return 0;
		}
	}
	
	/*
	 * 負け数取得
	 */
	public int lose(int i) {
		if (((i >= 0) && (i < this.party_num)) ||
				(i == SR_ENEMY_PARTY)) {
			return this.plose[i];
		}else {
			return 0;
		}
	}
	
	/*
	 * 勝率取得
	 */
	public int per(int i) {
		if (((i >= 0) && (i < this.party_num)) ||
				(i == SR_ENEMY_PARTY)) {
			return this.pper[i];
		}else {
			return 0;
		}
	}
	
	/*
	 * パーティー登録枠情報を取得
	 */
	public void reqParty() {
		// 別の会話中
		if (Connection.getCount() > 0) {
			// エラー発生
			this.status = SR_CANCEL;
			
			// アラートビュー（UIメインと合わせるため遅延させる）
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					// Type 0 with code 1 shows the 'already connecting' text from showAlertView's
					// override branch.
					showAlertView(0, 1);
				}
			});
			
			return;
		}

		// 通信中に設定
		this.status = SR_RUNNING;

		// 通信（UIメインと合わせるため遅延させる）
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				// Carrying only the ID makes this the list request; its reply's data rows rebuild
				// the party slots under type 0.
				String url = String.format("https://game.example/score/mobile_ranger_entry.php?a=%s", srid);
				Connection.send(url, null, new Connection.Listner() {
					@Override
					public void onRecieve(int responseCode,
							String responseText) {
						// A non-zero code or null text counts as failure; the code becomes the
						// alert code, where 400 to 700 reads as a network error.
						if ((responseCode != 0) || (responseText == null)) {
							// エラー発生
							ConnectionError(responseCode, 0);
						}else {
							// 受信成功
							ConnectionFinished(responseText, 0);
						}
					}
				});

				// インジケータを表示
				Indicator.show(activity);
			}
		});
	}
	
	/*
	 * パーティー登録
	 */
	public void addParty(String save_pool) {
		// The null check runs before the busy check, so missing save data reports code 13 even
		// while another transfer is active.
		if (save_pool == null) {
			// セーブデータなし
			this.status = SR_CANCEL;

			// アラートを表示（UIメインと合わせるため遅延）
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					showAlertView(1, 13); // 武器装備が必要です
				}
			});

			return;
		}
		
		// 別の会話中
		if (Connection.getCount() > 0) {
			// エラー発生
			this.status = SR_CANCEL;

			// アラートを表示（UIメインと合わせるため遅延）
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					showAlertView(1, 1);	// 既に通信中です
				}
			});

			return;
		}
		
		// セーブデータ
		this.savedata = new String(save_pool);

		// 通信中に設定
		this.status = SR_RUNNING;

		// ダイアログを開く（UIメインと合わせるため遅延させる）
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				// RangerDialog.listener is static, so the dialog reports to whichever RangerVS set
				// it last; status is left at SR_RUNNING for RangerDialogDone or RangerDialogCancel
				// to change.
				RangerDialog dialog = new RangerDialog();
				RangerDialog.listener = RangerVS.this;
				dialog.show(activity.getSupportFragmentManager(), "rsvs_dialog");
			}
		});
		
	}
	
	/*
	 * 登録ダイアログキャンセルデリゲート
	 */
	@Override
	public void RangerDialogCancel() {
		// 通信キャンセルに設定
		this.status = SR_CANCEL;
	}
	
	/*
	 * 登録ダイアログ完了デリゲート
	 */
	@Override
	public void RangerDialogDone(String name, String comment) {
		
		// 通信中に設定
		this.status = SR_RUNNING;

		// 送信
		String url = String.format("https://game.example/score/mobile_ranger_entry.php?a=%s&b=%s&c=%s&d=%s&e=%d", srid, name, comment, this.savedata, this.ver);
		// Sends name, comment, the save data stored by addParty and ver as parameters b to e; the
		// reply is parsed as type 1, which rebuilds the party list.
		Connection.send(url, null, new Connection.Listner() {
			@Override
			public void onRecieve(int responseCode,
					String responseText) {
				if ((responseCode != 0) || (responseText == null)) {
					// エラー発生
					ConnectionError(responseCode, 1);
				}else {
					// 受信成功
					ConnectionFinished(responseText, 1);
				}
			}
		});

		// インジケータを表示
		Indicator.show(this.activity);
	}
	
	/*
	 * パーティー削除
	 */
	public void delParty() {

		// 別の会話中
		if (Connection.getCount() > 0) {
			// エラー発生
			this.status = SR_CANCEL;

			// Unlike the other entry requests, a busy connection cancels here without an alert.
			return;
		}

		// 選択されているか
		if ((this.party_i > -1) && (this.party_i < this.party_num)) {
			// アラート表示
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
					alertDialog.setTitle("");
					alertDialog.setMessage((lang_ja ? "削除してよろしいですか？" : "Are you sure to delete?"));
					alertDialog.setPositiveButton((lang_ja ? "削除" : "Delete"),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 通信中に設定
							status = SR_RUNNING;

							// 送信
							String url = String.format("https://game.example/score/mobile_ranger_entry.php?a=%s&b=%d", srid, pno[party_i]);
							Connection.send(url, null, new Connection.Listner() {
								@Override
								public void onRecieve(int responseCode,
										String responseText) {
									if ((responseCode != 0) || (responseText == null)) {
										// エラー発生
										ConnectionError(responseCode, 2);
									}else {
										// 受信成功
										ConnectionFinished(responseText, 2);
									}
								}
							});

							// インジケータを表示
							Indicator.show(activity);
						}
					});
					alertDialog.setNegativeButton((lang_ja ? "キャンセル" : "Cancel"),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 通信キャンセルに設定
							status = SR_CANCEL;
						}
					});
					alertDialog.setCancelable(true);
					// ダイアログを表示
					alertDialog.create().show();
				}
			});
		}else {
			// 通信キャンセルに設定
			this.status = SR_CANCEL;
		}		

	}

	/*
	 * 最初のVS接続
	 */
	public void vs() {
		
		// 別の会話中
		if (Connection.getCount() > 0) {
			// エラー発生
			this.status = SR_CANCEL;

			// アラートを表示（UIメインと合わせるため遅延）
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					showAlertView(3, 1);
				}
			});

			return;
		}
		
		// 選択されているか
		if ((this.party_i > -1) && (this.party_i < this.party_num)) {
			// 通信中に設定
			this.status = SR_RUNNING;

			// URL
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					// Chooses the versus page by language: Japanese first, then Chinese in any
					// region, otherwise English; each page gets the selected party's number and
					// ver.
					String lang_code = Locale.CHINESE.getLanguage();
					boolean lang_cht = lang_code.equals(Locale.getDefault().getLanguage());
					
					String url;
					if (lang_ja) {
						url = String.format("https://game.example/m/mb_ranger_versus.php?no=%d&ver=%d", 
									pno[party_i], ver);
					}else {
						if (lang_cht) {
							url = String.format("https://game.example/cn/m/mb_ranger_versus.php?no=%d&ver=%d", 
									pno[party_i], ver);
						}else {
							url = String.format("https://game.example/en/m/mb_ranger_versus.php?no=%d&ver=%d", 
									pno[party_i], ver);
						}
					}
					
					// status is left at SR_RUNNING here; in this class RangerWebDone and
					// RangerWebCancel move it on.
					Intent intent = new Intent(activity, RangerWeb.class);
					intent.putExtra("url", url);
					// The request code identifies the versus web page result.
					activity.startActivityForResult(intent, MainActivity.REQUEST_RANGER_WEB);
				}
			});
		}else {
			// エラー：未選択
			this.status = SR_CANCEL;

			// アラートを表示（UIメインと合わせるため遅延）
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					showAlertView(3, 5);
				}
			});
		}
	}

	/*
	 * RangerWebCancelデリゲート
	 */
	public void RangerWebCancel() {
		// 通信キャンセルに設定
		this.status = SR_CANCEL;
	}
	
	/*
	 * RangerWebDoneデリゲート
	 */
	public void RangerWebDone(String url) {

		// データ読み込み（先頭10文字を除いた部分が「a=...&b=...」の形式）
		url = url.substring(RangerWeb.RETURN_URL.length());
		// After the RETURN_URL prefix is removed, the rest is key=value pairs joined by &; unknown
		// keys are skipped and a repeated key overwrites the earlier value.
		String[] split = url.split("&");
		// Bit mask of keys seen: a=0x01, b=0x02, c=0x04, d=0x08, e=0x10; all five together make
		// 0x1F.
		int flag = 0;
		int i;
		for (i=0; i<split.length; i++) {
			// a=VS相手のユーザーデータ番号
			if (split[i].startsWith("a=")) {
				// A non-numeric value throws NumberFormatException out of this method before
				// status is changed.
				pno[SR_ENEMY_PARTY] = Integer.parseInt(split[i].substring(2));
				flag |= 0x0001;
			}
			// b=VS相手のバージョン
			else if (split[i].startsWith("b=")) {
				pver[SR_ENEMY_PARTY] = Integer.parseInt(split[i].substring(2));
				flag |= 0x0002;
			}
			// c=VS相手のパーティーネーム
			else if (split[i].startsWith("c=")) {
				try {
					// If decoding throws UnsupportedEncodingException, the slot keeps its earlier
					// value but the bit is still set.
					pname[SR_ENEMY_PARTY] = URLDecoder.decode(split[i].substring(2), "UTF-8");
				}catch (UnsupportedEncodingException e) {}
				flag |= 0x0004;
			}
			// d=VS相手のパーティーコメント
			else if (split[i].startsWith("d=")) {
				try {
					pcomment[SR_ENEMY_PARTY] = URLDecoder.decode(split[i].substring(2), "UTF-8");
				}catch (UnsupportedEncodingException e) {}
				flag |= 0x0008;
			}
			// e=VS相手のセーブデータ
			else if (split[i].startsWith("e=")) {
				// Stored without URL decoding, unlike c and d.
				psavedata[SR_ENEMY_PARTY] = split[i].substring(2);
				flag |= 0x0010;
			}
		}

		// 有効値チェック
		// 正常値
		if (flag == (0x0001 + 0x0002 + 0x0004 + 0x0008 + 0x0010)) {
			// 通信中に設定
			this.status = SR_RUNNING;

			// vs結果送信
			String u = String.format("https://game.example/score/mobile_ranger_vs.php?a=%s&b=%d&c=%d", srid, pno[party_i], pno[SR_ENEMY_PARTY]);
			// Reports the pairing of the selected party and the opponent; the type 3 reply carries
			// the result code and the waiting time.
			Connection.send(u, null, new Connection.Listner() {
				@Override
				public void onRecieve(int responseCode,
						String responseText) {
					if ((responseCode != 0) || (responseText == null)) {
						// エラー発生
						ConnectionError(responseCode, 3);
					}else {
						// 受信成功
						ConnectionFinished(responseText, 3);
					}
				}
			});

			// インジケータを表示
			Indicator.show(this.activity);

		}
		// 異常
		else {
			// エラー：データ受信異常
			this.status = SR_ERROR;

			// アラートを表示
			showAlertView(5, 0);
		}
		
	}

	/*
	 * 2回目のVS接続
	 */
	public void vs1(String save_pool) {
		// 1回目の結果をセーブデータとして記録
		this.vs_save_pool = save_pool;

		// 通信中に設定
		this.status = SR_RUNNING;

		// セーブデータ送信（UIメインと合わせるため遅延）
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				// vs1結果送信
				String u = String.format("https://game.example/score/mobile_ranger_vs.php?a=%s&b=%d&c=%d&d=%s", 
						srid, pno[party_i], pno[SR_ENEMY_PARTY], vs_save_pool);
				// Adds the first match's save data as d and parses the reply as type 4, which
				// updates wins, losses and percent for both sides.
				Connection.send(u, null, new Connection.Listner() {
					@Override
					public void onRecieve(int responseCode,
							String responseText) {
						if ((responseCode != 0) || (responseText == null)) {
							// エラー発生
							ConnectionError(responseCode, 4);
						}else {
							// 受信成功
							ConnectionFinished(responseText, 4);
						}
					}
				});
	
				// インジケータを表示
				Indicator.show(activity);
			}
		});

	}
	
	/*
	 * 通信エラーデリゲート
	 */
	public void ConnectionError(int error_status, int type) {
		// エラー発生
		this.status = SR_ERROR;

		// インジケータを閉じる
		Indicator.hide();

		// アラート表示
		showAlertView(type, error_status);
	}
	
	
	/*
	 * 通信完了デリゲート
	 */
	public void ConnectionFinished(String text, int type) {

		// 900 means no result line found yet; each reply type resets it before parsing.
		int ret = 900+0;	// 通信エラーコードに設定

		// インジケータを閉じる
		Indicator.hide();

		// HTML実体参照を変換
		text = text.replace("&quot;", "\"");
		text = text.replace("&#039;", "'");
		text = text.replace("&lt;", "<");
		text = text.replace("&gt;", ">");
		// &amp; is decoded last so that an escaped entity stays literal: "&amp;lt;" becomes
		// "&lt;", not "<".
		text = text.replace("&amp;", "&");

		// 行で分割
		String[] split = text.split("\n");

		// 通信種類に応じた処理
		int index;
		// Reply lines starting with '=' are messages. The first one matching ok or err1 to err6
		// fixes the result, and later ones carry data; lines without '=' and unmatched lines
		// before the result are ignored.
		switch(type) {
		case 0: // 登録パーティー取得
		case 1: // パーティー登録
		case 2: // パーティー削除
			// パーティーデータを取得
			ret = 900+0;
			for (index=0; index<split.length; index++) {
				String sp = split[index];
				// メッセージ行
				if (sp.startsWith("=")) {
					String m = sp.substring(1);
					// 結果がまだ確定していない
					if (ret == 900+0) {
						// ok maps to 1000 and errN to 900+N, e.g. err3 gives 903.
						if (m.startsWith("ok")) {	// 通信完了
							ret = 1000+0;
						}
						else if (m.startsWith("err1")) {
							ret = 900+1;
						}
						else if (m.startsWith("err2")) {
							ret = 900+2;
						}
						else if (m.startsWith("err3")) {
							ret = 900+3;
						}
						else if (m.startsWith("err4")) {
							ret = 900+4;
						}
						else if (m.startsWith("err5")) {
							ret = 900+5;
						}
						else if (m.startsWith("err6")) {
							ret = 900+6;
						}
						
						// Any recognised result, ok included, clears the list and the selection,
						// so the data rows that follow rebuild it from slot 0.
						if (ret != 900+0) {
							// 登録パーティー数を０に
							this.party_num = 0;
							this.party_i = -1;
						}
					}
					// 結果は確定済み
					else {
						// ユーザーデータ取得
						String[] fields = m.split(",");
						if (fields == null) {
							continue;
						}
						// 正常値
						if (fields.length >= 9) {
							// データを保存
							if (this.party_num < SR_PARTY_MAX) {
								// Nine comma-separated fields in order: number, version, name,
								// comment, wins, losses, percent, save data, creation time; e.g.
								// '=12,120,Team,hi,5,3,62,xyz,0' fills slot party_num and
								// increments it. Extra fields are ignored, shorter rows are
								// skipped, and a non-numeric number throws NumberFormatException.
								this.pno[this.party_num] = Integer.parseInt(fields[0]);
								this.pver[this.party_num] = Integer.parseInt(fields[1]);
								this.pname[this.party_num] = fields[2];
								this.pcomment[this.party_num] = fields[3];
								this.pwin[this.party_num] = Integer.parseInt(fields[4]);
								this.plose[this.party_num] = Integer.parseInt(fields[5]);
								this.pper[this.party_num] = Integer.parseInt(fields[6]);
								this.psavedata[this.party_num] = fields[7];
								this.ptime[this.party_num] = Long.parseLong(fields[8]);
								// パーティー数増加
								this.party_num++;
							}
						}
					}
				}
			}
			break;
			
		case 3: // 対戦
			// 待ち時間を取得
			ret = 900+0;
			// Every '=' line after the result, including after an error result, is parsed as the
			// wait time in seconds; the last such line wins.
			for (index=0; index<split.length; index++) {
				String sp = split[index];
				// メッセージ行
				if (sp.startsWith("=")) {
					String m = sp.substring(1);
					// 結果がまだ確定していない
					if (ret == 900+0) {
						if (m.startsWith("ok")) {	// 通信完了
							ret = 1000+0;
						}
						else if (m.startsWith("err1")) {
							ret = 900+1;
						}
						else if (m.startsWith("err2")) {
							ret = 900+2;
						}
						else if (m.startsWith("err3")) {
							ret = 900+3;
						}
						else if (m.startsWith("err4")) {
							ret = 900+4;
						}
						else if (m.startsWith("err5")) {
							ret = 900+5;
						}
						else if (m.startsWith("err6")) {
							ret = 900+6;
						}
					}
					// 結果は確定済み
					else {
						// 待ち時間を取得
						this.vs_time = Integer.parseInt(m);
					}
				}
			}
			break;
			
		case 4: // 対戦結果
			// 対戦結果を取得
			ret = 900+0;
			// res_i is both the result and a cursor. Values 1000 to 1005 select the next of six
			// stat lines: own wins, losses and percent, then the opponent's.
			int res_i = 900+0;
			for (index=0; index<split.length; index++) {
				String sp = split[index];
				// メッセージ行
				if (sp.startsWith("=")) {
					String m = sp.substring(1);
					// 結果がまだ確定していない
					if (res_i == 900+0) {
						if (m.startsWith("ok")) {	// 通信完了
							res_i = 1000+0;
						}
						else if (m.startsWith("err1")) {
							res_i = 900+1;
						}
						else if (m.startsWith("err2")) {
							res_i = 900+2;
						}
						else if (m.startsWith("err3")) {
							res_i = 900+3;
						}
						else if (m.startsWith("err4")) {
							res_i = 900+4;
						}
						else if (m.startsWith("err5")) {
							res_i = 900+5;
						}
						else if (m.startsWith("err6")) {
							res_i = 900+6;
						}
					}
					// 結果は確定済み
					else {
						// 結果データ保存（1000から順に項目を読む）
						switch (res_i) {
						case 1000+0:	// 対戦者_勝ち回数
							this.pwin[this.party_i] = Integer.parseInt(m);
							break;
						case 1000+1:	// 対戦者_負け回数
							this.plose[this.party_i] = Integer.parseInt(m);
							break;
						case 1000+2:	// 対戦者_勝率(%)
							this.pper[this.party_i] = Integer.parseInt(m);
							break;
						case 1000+3:	// 相手_勝ち回数
							this.pwin[SR_ENEMY_PARTY] = Integer.parseInt(m);
							break;
						case 1000+4:	// 相手_負け回数
							this.plose[SR_ENEMY_PARTY] = Integer.parseInt(m);
							break;
						case 1000+5:	// 相手_勝率(%)
							this.pper[SR_ENEMY_PARTY] = Integer.parseInt(m);
							break;
						// An error result from 901 to 906, or a seventh value after res_i reached
						// 1006, lands here and does not advance res_i.
						default:
							continue;
						}
						// 次の項目へ
						res_i++;
					}
				}
			}

			// エラー行・結果行なし、または項目が途中までしか読めなかった場合はエラー
			if (res_i < 1000+6) {
				// Example: '=ok' followed by six numbers ends at 1006 and succeeds, while '=ok'
				// with five numbers ends at 1005. Any err result also stays below 1006, so both
				// cases report the generic 900 instead of the specific code.
				ret = 900+0;
			}
			else {
				ret = 1000+0;
			}
			break;
			
		default: break;
		}
		
		// 新状態を設定
		if (ret == 1000+0) {	// ok
			this.status = SR_OK;
		}
		else if ((type == 3) && ((ret == 900+3) || (ret == 900+5))) {
			// ランク違い、再挑戦
			this.status = SR_OK;		// エラーではない
		}
		else {
			this.status = SR_ERROR;
		}
		
		// メッセージを表示
		showAlertView(type, ret);
	}

	/*
	 * RangerVSのアラート表示
	 */
	private void showAlertView(int type, int ret) {
		// Indexed by type 0 to 5; in this class type 5 comes only from RangerWebDone's bad-data
		// path.
		String[] tit_jp = {		// タイトル
			"パーティの取得",	// 登録されたパーティの取得
			"パーティの登録",	// パーティの登録
			"パーティの削除",	// パーティの削除
			"対戦前の通信",		// 1回目の通信
			"対戦後の通信",		// 2回目の通信
			"対戦相手の選択",	// 受信データエラー
		};
		String[] tit_en = {		// タイトル
			"Get some party",	// 登録されたパーティの取得
			"Register party",	// パーティの登録
			"Delete party",		// パーティの削除
			"Before match",		// 1回目の通信
			"After match",		// 2回目の通信
			"Select opponent",	// 受信データエラー
		};

		String message = "";	// メッセージ
		String title = "";		// タイトル
		Toast toast = null;		// トースト

		// タイトルを生成
		if ((type >= 0) && (type <= 5)) {
			if (lang_ja) {
				title = tit_jp[type];
			}else {
				title = tit_en[type];
			}
		}

		// メッセージを生成
		switch (type) {
		// Codes below 1000 reach here from server results 900 to 906, the local pre-check codes 1,
		// 5 and 13, and Connection response codes passed by ConnectionError.
		case 1: // パーティの登録
			if (lang_ja) {
				switch (ret) {
				case 1000+0: message = "登録完了"; break;
				case 900+2: message = "1日に1回のみです"; break;
				case 900+3: message = "10件以上登録できません"; break;
				// 13 is the local code from addParty's null save data check.
				case 13: message = "武器を装備して下さい"; break;
				default: message = "登録できません"; break;
				}			
			}else{
				switch (ret) {
				case 1000+0: message = "Uploaded completed."; break;
				case 900+2: message = "1 time in 1 day only."; break;
				case 900+3: message = "Cannot upload more than 10 posts."; break;
				case 13: message = "Equip a weapon."; break;
				default: message = "Cannot upload."; break;
				}	
			}
			break;
			
		case 2: // パーティの削除
			if (lang_ja) {
				switch (ret) {
				case 1000+0: message = "削除完了"; break;
				default: message = ""; break;
				}
			}else {
				switch (ret) {
				case 1000+0: message = "Delete completed."; break;
				default: message = ""; break;
				}
			}
			break;
			
		case 3: // 対戦
			if (lang_ja) {
				// Type 3 has no ok message; with 1000 nothing is shown, since the final block
				// toasts only types 1 and 2.
				switch (ret) {
				case 900+1: message = "挑戦者無し"; break;
				case 900+2: message = "対戦者無し"; break;
				case 900+3: message = "ランクが違うため勝敗数は加算されません"; break;
				case 900+4: message = "同じユーザーのパーティです"; break;
				case 900+5: message = "再挑戦のため勝敗数は加算されません"; break;
				default: message = "エラー"; break;
				}				
			}else {
				switch (ret) {
				case 900+1: message = "Challenger does not exist."; break;
				case 900+2: message = "Opponent does not exist."; break;
				case 900+3: message = "Rank is different.(Does not count)"; break;
				case 900+4: message = "Its party is the same user."; break;
				case 900+5: message = "This is re-challenge.(Does not count)"; break;
				default: message = "Error."; break;
				}	
			}
			break;
			
		case 5: // 受信データエラー
			if (lang_ja) {
				message = "受信データエラー";
			}else {
				message = "Received data error.";
			}
			break;
			
		case 0: // パーティの取得
		case 4: // vsアラート
		default: break;
		}
		
		// エラーコードが異常
		if ((ret >= 400) && (ret <= 700)) {	// ネットワークエラー
			// This override runs after the per-type messages, so any code from 400 to 700 replaces
			// them; e.g. 404 on a delete shows 'Network connection error (404)'.
			if (lang_ja) {
				message = String.format("ネットワーク接続エラー (%d)", ret);
			}else {
				message = String.format("Network connection error (%d)", ret);
			}
		}
		else if (ret == 1) {
			// Codes 1 and 5 come from the local busy and unselected checks and replace any
			// per-type message.
			if (lang_ja) {
				message = "既に通信中です";
			}else {
				message = "Already connecting.";
			}
		}
		else if (ret == 5) {
			if (lang_ja) {
				message = "選択エラー";
			}else {
				message = "Selected error.";
			}
		}
		
		// 通信OK
		if (ret == 1000+0) {
			// 登録(1)・削除(2)の場合はトースト表示
			if ((type == 1) || (type == 2)) {
				// Success gives a centred short toast only for register and delete; successful
				// list, pre-match and post-match replies show nothing.
				toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
		else {
			// Every non-success code opens a dialog, even when message is still empty.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);
			// 閉じるボタン
			alertDialog.setNegativeButton("OK",
					new DialogInterface.OnClickListener() {
				// The button only closes the dialog; status was already set by the caller.
				public void onClick(DialogInterface dialog, int which) { }
			});
			alertDialog.setCancelable(true);
			// アラートを表示
			alertDialog.create().show();
		}
	}
	
}
