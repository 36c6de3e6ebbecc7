package jp.belnevan.stickranger;

/**
 * Callbacks for a connection: one on error, one on completion.
 */
interface ConnectionInterface {
	void ConnectionError(int category, int request);
	void ConnectionFinished(String filename, int request);
}
