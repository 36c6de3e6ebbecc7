/*
 * Callbacks through which RangerDialog reports encoded input or a cancel.
 */
package jp.belnevan.stickranger;

interface RangerDialogInterface {
	void RangerDialogDone( String name, String comment );
	void RangerDialogCancel();
}
