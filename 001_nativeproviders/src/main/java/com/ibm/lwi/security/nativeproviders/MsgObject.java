package com.ibm.lwi.security.nativeproviders;

/**
 * Anchor class whose <tt>Class</tt> is handed to the message formatter in <tt>Msg</tt>.
 */
class MsgObject {}
