// Stand-in for the native-method class of the MEGA SDK's SWIG bindings. It declares only the
// native functions that the SWIG classes of this package call. No native library is loaded here:
// this replacement has none, so a call into one of these methods fails with UnsatisfiedLinkError
// unless a caller loads a library that provides it. The account work itself is done in Java by
// MegaApiJava.
package nz.mega.sdk;

/**
 * Native declarations used by the SWIG classes of this package.
 */
public class megaJNI
{
	/**
	 * Declares, as JNI native functions without bodies, the entry points that the SWIG classes of
	 * this package call, each named after the class and the function it belongs to. A function on
	 * an object takes that object's native pointer as arg0 and its Java wrapper as arg1. The
	 * createInstance, unserialize and new_ functions take no object of their own class, and the
	 * delete_ functions take only the pointer. Each __SWIG_0 and __SWIG_1 pair are two forms of
	 * one function, and the __SWIG_0 form takes one more argument at the end.
	 */
	public static final native void MegaApiLock_lockOnce(long arg0, MegaApiLock arg1);
	public static final native void MegaApiLock_unlockOnce(long arg0, MegaApiLock arg1);
	public static final native boolean MegaBackgroundMediaUpload_analyseMediaInfo(long arg0, MegaBackgroundMediaUpload arg1, String arg2);
	public static final native long MegaBackgroundMediaUpload_createInstance(long arg0, MegaApi arg1);
	public static final native String MegaBackgroundMediaUpload_encryptFile(long arg0, MegaBackgroundMediaUpload arg1, String arg2, long arg3, long arg4, String arg5, boolean arg6);
	public static final native String MegaBackgroundMediaUpload_getUploadURL(long arg0, MegaBackgroundMediaUpload arg1);
	public static final native String MegaBackgroundMediaUpload_serialize(long arg0, MegaBackgroundMediaUpload arg1);
	public static final native void MegaBackgroundMediaUpload_setCoordinates(long arg0, MegaBackgroundMediaUpload arg1, double arg2, double arg3, boolean arg4);
	public static final native void MegaBackgroundMediaUpload_setPreview(long arg0, MegaBackgroundMediaUpload arg1, long arg2);
	public static final native void MegaBackgroundMediaUpload_setThumbnail(long arg0, MegaBackgroundMediaUpload arg1, long arg2);
	public static final native long MegaBackgroundMediaUpload_unserialize(String arg0, long arg1, MegaApi arg2);
	public static final native long MegaBackup_copy(long arg0, MegaBackup arg1);
	public static final native boolean MegaBackup_getAttendPastBackups(long arg0, MegaBackup arg1);
	public static final native long MegaBackup_getCurrentBKStartTime(long arg0, MegaBackup arg1);
	public static final native long MegaBackup_getFailedTransfers(long arg0, MegaBackup arg1);
	public static final native String MegaBackup_getLocalFolder(long arg0, MegaBackup arg1);
	public static final native int MegaBackup_getMaxBackups(long arg0, MegaBackup arg1);
	public static final native long MegaBackup_getMeanSpeed(long arg0, MegaBackup arg1);
	public static final native long MegaBackup_getMegaHandle(long arg0, MegaBackup arg1);
	public static final native long MegaBackup_getNextStartTime__SWIG_0(long arg0, MegaBackup arg1, long arg2);
	public static final native long MegaBackup_getNextStartTime__SWIG_1(long arg0, MegaBackup arg1);
	public static final native long MegaBackup_getNumberFiles(long arg0, MegaBackup arg1);
	public static final native long MegaBackup_getNumberFolders(long arg0, MegaBackup arg1);
	public static final native long MegaBackup_getPeriod(long arg0, MegaBackup arg1);
	public static final native String MegaBackup_getPeriodString(long arg0, MegaBackup arg1);
	public static final native long MegaBackup_getSpeed(long arg0, MegaBackup arg1);
	public static final native int MegaBackup_getState(long arg0, MegaBackup arg1);
	public static final native int MegaBackup_getTag(long arg0, MegaBackup arg1);
	public static final native long MegaBackup_getTotalBytes(long arg0, MegaBackup arg1);
	public static final native long MegaBackup_getTotalFiles(long arg0, MegaBackup arg1);
	public static final native long MegaBackup_getTransferredBytes(long arg0, MegaBackup arg1);
	public static final native long MegaBackup_getUpdateTime(long arg0, MegaBackup arg1);
	public static final native void MegaCancelToken_cancel__SWIG_0(long arg0, MegaCancelToken arg1, boolean arg2);
	public static final native void MegaCancelToken_cancel__SWIG_1(long arg0, MegaCancelToken arg1);
	public static final native long MegaCancelToken_createInstance();
	public static final native boolean MegaCancelToken_isCancelled(long arg0, MegaCancelToken arg1);
	public static final native long MegaPushNotificationSettings_copy(long arg0, MegaPushNotificationSettings arg1);
	public static final native long MegaPushNotificationSettings_createInstance();
	public static final native void MegaPushNotificationSettings_disableGlobalDnd(long arg0, MegaPushNotificationSettings arg1);
	public static final native void MegaPushNotificationSettings_disableGlobalSchedule(long arg0, MegaPushNotificationSettings arg1);
	public static final native void MegaPushNotificationSettings_enableChat(long arg0, MegaPushNotificationSettings arg1, long arg2, boolean arg3);
	public static final native void MegaPushNotificationSettings_enableChatAlwaysNotify(long arg0, MegaPushNotificationSettings arg1, long arg2, boolean arg3);
	public static final native void MegaPushNotificationSettings_enableChats(long arg0, MegaPushNotificationSettings arg1, boolean arg2);
	public static final native void MegaPushNotificationSettings_enableContacts(long arg0, MegaPushNotificationSettings arg1, boolean arg2);
	public static final native void MegaPushNotificationSettings_enableGlobal(long arg0, MegaPushNotificationSettings arg1, boolean arg2);
	public static final native void MegaPushNotificationSettings_enableShares(long arg0, MegaPushNotificationSettings arg1, boolean arg2);
	public static final native long MegaPushNotificationSettings_getChatDnd(long arg0, MegaPushNotificationSettings arg1, long arg2);
	public static final native long MegaPushNotificationSettings_getGlobalDnd(long arg0, MegaPushNotificationSettings arg1);
	public static final native int MegaPushNotificationSettings_getGlobalScheduleEnd(long arg0, MegaPushNotificationSettings arg1);
	public static final native int MegaPushNotificationSettings_getGlobalScheduleStart(long arg0, MegaPushNotificationSettings arg1);
	public static final native String MegaPushNotificationSettings_getGlobalScheduleTimezone(long arg0, MegaPushNotificationSettings arg1);
	public static final native boolean MegaPushNotificationSettings_isChatAlwaysNotifyEnabled(long arg0, MegaPushNotificationSettings arg1, long arg2);
	public static final native boolean MegaPushNotificationSettings_isChatDndEnabled(long arg0, MegaPushNotificationSettings arg1, long arg2);
	public static final native boolean MegaPushNotificationSettings_isChatEnabled(long arg0, MegaPushNotificationSettings arg1, long arg2);
	public static final native boolean MegaPushNotificationSettings_isChatsEnabled(long arg0, MegaPushNotificationSettings arg1);
	public static final native boolean MegaPushNotificationSettings_isContactsEnabled(long arg0, MegaPushNotificationSettings arg1);
	public static final native boolean MegaPushNotificationSettings_isGlobalDndEnabled(long arg0, MegaPushNotificationSettings arg1);
	public static final native boolean MegaPushNotificationSettings_isGlobalEnabled(long arg0, MegaPushNotificationSettings arg1);
	public static final native boolean MegaPushNotificationSettings_isGlobalScheduleEnabled(long arg0, MegaPushNotificationSettings arg1);
	public static final native boolean MegaPushNotificationSettings_isSharesEnabled(long arg0, MegaPushNotificationSettings arg1);
	public static final native void MegaPushNotificationSettings_setChatDnd(long arg0, MegaPushNotificationSettings arg1, long arg2, long arg3);
	public static final native void MegaPushNotificationSettings_setGlobalDnd(long arg0, MegaPushNotificationSettings arg1, long arg2);
	public static final native void MegaPushNotificationSettings_setGlobalSchedule(long arg0, MegaPushNotificationSettings arg1, int arg2, int arg3, String arg4);
	public static final native long MegaRecentActionBucketList_copy(long arg0, MegaRecentActionBucketList arg1);
	public static final native long MegaRecentActionBucketList_get(long arg0, MegaRecentActionBucketList arg1, int arg2);
	public static final native int MegaRecentActionBucketList_size(long arg0, MegaRecentActionBucketList arg1);
	public static final native long MegaRecentActionBucket_copy(long arg0, MegaRecentActionBucket arg1);
	public static final native long MegaRecentActionBucket_getNodes(long arg0, MegaRecentActionBucket arg1);
	public static final native long MegaRecentActionBucket_getParentHandle(long arg0, MegaRecentActionBucket arg1);
	public static final native long MegaRecentActionBucket_getTimestamp(long arg0, MegaRecentActionBucket arg1);
	public static final native String MegaRecentActionBucket_getUserEmail(long arg0, MegaRecentActionBucket arg1);
	public static final native boolean MegaRecentActionBucket_isMedia(long arg0, MegaRecentActionBucket arg1);
	public static final native boolean MegaRecentActionBucket_isUpdate(long arg0, MegaRecentActionBucket arg1);
	public static final native long MegaStringListMap_copy(long arg0, MegaStringListMap arg1);
	public static final native long MegaStringListMap_createInstance();
	public static final native long MegaStringListMap_get(long arg0, MegaStringListMap arg1, String arg2);
	public static final native long MegaStringListMap_getKeys(long arg0, MegaStringListMap arg1);
	public static final native void MegaStringListMap_set(long arg0, MegaStringListMap arg1, String arg2, long arg3, MegaStringList arg4);
	public static final native int MegaStringListMap_size(long arg0, MegaStringListMap arg1);
	public static final native void MegaStringTable_append(long arg0, MegaStringTable arg1, long arg2, MegaStringList arg3);
	public static final native long MegaStringTable_copy(long arg0, MegaStringTable arg1);
	public static final native long MegaStringTable_createInstance();
	public static final native long MegaStringTable_get(long arg0, MegaStringTable arg1, int arg2);
	public static final native int MegaStringTable_size(long arg0, MegaStringTable arg1);
	public static final native void MegaUserAlertList_clear(long arg0, MegaUserAlertList arg1);
	public static final native long MegaUserAlertList_copy(long arg0, MegaUserAlertList arg1);
	public static final native long MegaUserAlertList_get(long arg0, MegaUserAlertList arg1, int arg2);
	public static final native int MegaUserAlertList_size(long arg0, MegaUserAlertList arg1);
	public static final native void delete_MegaApiLock(long arg0);
	public static final native void delete_MegaBackgroundMediaUpload(long arg0);
	public static final native void delete_MegaBackup(long arg0);
	public static final native void delete_MegaCancelToken(long arg0);
	public static final native void delete_MegaPushNotificationSettings(long arg0);
	public static final native void delete_MegaRecentActionBucket(long arg0);
	public static final native void delete_MegaRecentActionBucketList(long arg0);
	public static final native void delete_MegaStringListMap(long arg0);
	public static final native void delete_MegaStringTable(long arg0);
	public static final native void delete_MegaUserAlertList(long arg0);
	public static final native long new_MegaBackup();
	public static final native long new_MegaRecentActionBucket();
	public static final native long new_MegaRecentActionBucketList();
	public static final native long new_MegaUserAlertList();
}
