package bd.org.qm.libmeditation.etc;

import bd.quantum.meditation.db.Lite;

/**
 * The library's name for the app's event logger.
 */
public class RemoteLogger extends Lite {}
