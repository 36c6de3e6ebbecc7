/*
 * Shows a dialog with two single-line text fields, prefilled from default shared preferences. On
 * Submit, each value is cut to a width budget (ASCII counts 1, other characters 2), has commas,
 * percent signs and tabs replaced, is saved back, and is percent-encoded as UTF-8 for the static
 * listener. Cancel and Back report a cancel instead, and the search key is swallowed. Results
 * reach a caller only if the shared static listener is set before a button is pressed.
 */
package jp.belnevan.stickranger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class RangerDialog extends DialogFragment {
	/**
	 * Static, so one listener serves every instance; while it is null, results and cancels are
	 * dropped.
	 */
	public static RangerDialogInterface listener;
	/**
	 * Kept so the click handlers can reach the application context after the dialog is built.
	 */
	private Activity activity;
	private EditText editName;
	private EditText editComment;

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		boolean isJapan = Locale.JAPANESE.getLanguage().equals( Locale.getDefault().getLanguage() );
		activity = getActivity();

		// 入力画面
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		editName = new EditText( getActivity() );
		editComment = new EditText( getActivity() );
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( activity.getApplicationContext() );
		editName.setText( prefs.getString( "sr_name", "" ) );
		editComment.setText( prefs.getString( "sr_comment", "" ) );
		editName.setHint( isJapan ? "名前" : "Name" );
		editComment.setHint( isJapan ? "コメント" : "Comment" );
		editName.setHintTextColor( 0xFFCCCCCC );
		editComment.setHintTextColor( 0xFFCCCCCC );
		editName.setMaxLines( 1 );
		editComment.setMaxLines( 1 );
		editName.setInputType( InputType.TYPE_CLASS_TEXT );
		editComment.setInputType( InputType.TYPE_CLASS_TEXT );
		// Only the name gets a 10-character cap while typing; the comment is limited only by the
		// width cut on Submit.
		InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter( 10 ) };
		editName.setFilters( filters );

		// 表示レイアウト
		LinearLayout layout = new LinearLayout( getActivity() );
		layout.setOrientation( LinearLayout.VERTICAL );
		layout.addView( editName, new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ) );
		layout.addView( editComment, new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ) );
		builder.setView( layout );

		// 送信ボタン
		builder.setPositiveButton( isJapan ? "送信" : "Submit", new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				// 半角換算の長さ制限（名前16、コメント20）
				String name = editName.getText().toString();
				// Example: ten Japanese characters count 20, which is over 16, so hankaku_limit
				// returns 8 (the ninth raises the width to 18) and eight characters are kept.
				if ( hankaku( name ) > 16 ) {
					name = name.substring( 0, hankaku_limit( name, 16 ) );
				}
				// These replacements run after the cut, so the saved and sent text never contains
				// a comma, percent sign or tab.
				name = name
						.replace( ',', '.' )
						.replace( '%', '/' )
						.replace( '\t', ' ' );
				String comment = editComment.getText().toString();
				if ( hankaku( comment ) > 20 ) {
					comment = comment.substring( 0, hankaku_limit( comment, 20 ) );
				}
				comment = comment
						.replace( ',', '.' )
						.replace( '%', '/' )
						.replace( '\t', ' ' );

				// 入力内容の記憶
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( activity.getApplicationContext() );
				SharedPreferences.Editor ed = prefs.edit();
				ed.putString( "sr_name", name );
				ed.putString( "sr_comment", comment );
				// commit writes synchronously, so the values are stored before the listener runs.
				ed.commit();

				// URLエンコード
				String encoded_name = "";
				String encoded_comment = "";
				try {
					// URLEncoder does form encoding; the replacements give RFC 3986 style, with a
					// space as %20, an asterisk escaped and a tilde literal.
					encoded_name = URLEncoder.encode( name, "UTF-8" )
							.replace( "+", "%20" )
							.replace( "*", "%2A" )
							.replace( "%7E", "~" );
					encoded_comment = URLEncoder.encode( comment, "UTF-8" )
							.replace( "+", "%20" )
							.replace( "*", "%2A" )
							.replace( "%7E", "~" );
				} catch ( UnsupportedEncodingException e ) {}

				// 結果返す
				if ( listener != null ) {
					listener.RangerDialogDone( encoded_name, encoded_comment );
				}
				dismiss();
			}
		} );

		// キャンセルボタン
		builder.setNegativeButton( isJapan ? "キャンセル" : "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				if ( listener != null ) listener.RangerDialogCancel();
				dismiss();
			}
		} );
		builder.setOnKeyListener( new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event ) {
				switch ( keyCode ) {
				case KeyEvent.KEYCODE_BACK:
					// Told once, on the key's release, when the dialog closes.
					if ( listener != null && event.getAction() == KeyEvent.ACTION_UP ) listener.RangerDialogCancel();
					// Returning false lets the dialog handle Back itself and close; checking
					// ACTION_UP keeps the down event from reporting a second cancel.
					return false;
				case KeyEvent.KEYCODE_SEARCH:
					// Returning true consumes the search key so it has no effect while the dialog
					// is open.
					return true;
				}
				return false;
			}
		} );

		return builder.create();
	}

	// 半角1、全角2として数え、max を超える位置を返す（サロゲートペアは上位側で2）
	private int hankaku_limit( String s, int max ) {
		int r = 0;
		int l = s.length();
		for ( int i = 0; i < l; i++ ) {
			char ch = s.charAt( i );
			if ( ch >= 0x0000 && ch <= 0x007F ) {
				r++;
			} else if ( ch < 0xDC00 || ch > 0xDFFF ) {
				r += 2;
			}
			if ( r > max ) {
				return i;
			}
		}
		return l;
	}

	// 半角1、全角2として数えた長さ（サロゲートペアは上位側で2）
	private int hankaku( String s ) {
		int r = 0;
		for ( char ch : s.toCharArray() ) {
			if ( ch >= 0x0000 && ch <= 0x007F ) {
				r++;
			} else if ( ch < 0xDC00 || ch > 0xDFFF ) {
				r += 2;
			}
		}
		return r;
	}
}
