/*
 * Wraps a native push-notification settings object behind a long pointer and forwards every getter
 * and setter to megaJNI, with the chat id added where one applies. The wrapper stores no settings
 * itself, so each read goes back to native state and a setter's effect shows up in later getters
 * only through that object. Lifetime rests on two fields: the pointer, and a flag saying whether
 * this wrapper must free it. delete() frees at most once and zeroes the pointer, and finalize()
 * calls it when the collector reclaims the wrapper.
 */
package nz.mega.sdk;

public class MegaPushNotificationSettings {
	/**
	 * True only when this wrapper must free the native object; delete() clears it before freeing,
	 * so a second call cannot free again.
	 */
	protected transient boolean swigCMemOwn;
	/**
	 * Address of the native object; 0 means there is none or it has already been released.
	 */
	private transient long swigCPtr;

	protected MegaPushNotificationSettings(long cPtr, boolean cMemoryOwn) {
		this.swigCMemOwn = cMemoryOwn;
		this.swigCPtr = cPtr;
	}

	/**
	 * Unwraps a wrapper for native calls, turning a null argument into pointer 0 instead of
	 * throwing.
	 */
	protected static long getCPtr(MegaPushNotificationSettings settings) {
		return settings == null ? 0L : settings.swigCPtr;
	}

	protected void finalize() {
		delete();
	}

	/**
	 * A zero pointer from native code becomes null. The wrapper is built with ownership false, so
	 * delete() only forgets the pointer and never frees it.
	 */
	public static MegaPushNotificationSettings createInstance() {
		long cPtr = megaJNI.MegaPushNotificationSettings_createInstance();
		return cPtr == 0L ? null : new MegaPushNotificationSettings(cPtr, false);
	}

	MegaPushNotificationSettings copy()
	{
		// Passing this alongside the pointer keeps the wrapper reachable for the whole call, so
		// finalize() cannot release the object mid-call; every method here does the same.
		long cPtr = megaJNI.MegaPushNotificationSettings_copy(this.swigCPtr, this);
		return cPtr == 0L ? null : new MegaPushNotificationSettings(cPtr, false);
	}

	public boolean isGlobalEnabled() {
		return megaJNI.MegaPushNotificationSettings_isGlobalEnabled(this.swigCPtr, this);
	}

	public boolean isGlobalDndEnabled() {
		return megaJNI.MegaPushNotificationSettings_isGlobalDndEnabled(this.swigCPtr, this);
	}

	public long getGlobalDnd() {
		return megaJNI.MegaPushNotificationSettings_getGlobalDnd(this.swigCPtr, this);
	}

	public boolean isGlobalScheduleEnabled() {
		return megaJNI.MegaPushNotificationSettings_isGlobalScheduleEnabled(this.swigCPtr, this);
	}

	public int getGlobalScheduleStart() {
		return megaJNI.MegaPushNotificationSettings_getGlobalScheduleStart(this.swigCPtr, this);
	}

	public int getGlobalScheduleEnd() {
		return megaJNI.MegaPushNotificationSettings_getGlobalScheduleEnd(this.swigCPtr, this);
	}

	public String getGlobalScheduleTimezone() {
		return megaJNI.MegaPushNotificationSettings_getGlobalScheduleTimezone(this.swigCPtr, this);
	}

	/**
	 * chatId picks one chat's settings and is handed to native code without any Java-side check.
	 */
	public boolean isChatEnabled(long chatId) {
		return megaJNI.MegaPushNotificationSettings_isChatEnabled(this.swigCPtr, this, chatId);
	}

	public boolean isChatDndEnabled(long chatId) {
		return megaJNI.MegaPushNotificationSettings_isChatDndEnabled(this.swigCPtr, this, chatId);
	}

	public long getChatDnd(long chatId) {
		return megaJNI.MegaPushNotificationSettings_getChatDnd(this.swigCPtr, this, chatId);
	}

	public boolean isChatAlwaysNotifyEnabled(long chatId) {
		return megaJNI.MegaPushNotificationSettings_isChatAlwaysNotifyEnabled(this.swigCPtr, this, chatId);
	}

	public boolean isContactsEnabled() {
		return megaJNI.MegaPushNotificationSettings_isContactsEnabled(this.swigCPtr, this);
	}

	public boolean isSharesEnabled() {
		return megaJNI.MegaPushNotificationSettings_isSharesEnabled(this.swigCPtr, this);
	}

	public boolean isChatsEnabled() {
		return megaJNI.MegaPushNotificationSettings_isChatsEnabled(this.swigCPtr, this);
	}

	public void enableGlobal(boolean enable) {
		megaJNI.MegaPushNotificationSettings_enableGlobal(this.swigCPtr, this, enable);
	}

	public void setGlobalDnd(long timestamp) {
		megaJNI.MegaPushNotificationSettings_setGlobalDnd(this.swigCPtr, this, timestamp);
	}

	public void disableGlobalDnd() {
		megaJNI.MegaPushNotificationSettings_disableGlobalDnd(this.swigCPtr, this);
	}

	public void setGlobalSchedule(int start, int end, String timezone) {
		megaJNI.MegaPushNotificationSettings_setGlobalSchedule(this.swigCPtr, this, start, end, timezone);
	}

	public void disableGlobalSchedule() {
		megaJNI.MegaPushNotificationSettings_disableGlobalSchedule(this.swigCPtr, this);
	}

	public void enableChat(long chatId, boolean enable) {
		megaJNI.MegaPushNotificationSettings_enableChat(this.swigCPtr, this, chatId, enable);
	}

	public void setChatDnd(long chatId, long timestamp) {
		megaJNI.MegaPushNotificationSettings_setChatDnd(this.swigCPtr, this, chatId, timestamp);
	}

	public void enableChatAlwaysNotify(long chatId, boolean enable) {
		megaJNI.MegaPushNotificationSettings_enableChatAlwaysNotify(this.swigCPtr, this, chatId, enable);
	}

	public void enableContacts(boolean enable) {
		megaJNI.MegaPushNotificationSettings_enableContacts(this.swigCPtr, this, enable);
	}

	public void enableShares(boolean enable) {
		megaJNI.MegaPushNotificationSettings_enableShares(this.swigCPtr, this, enable);
	}

	public void enableChats(boolean enable) {
		megaJNI.MegaPushNotificationSettings_enableChats(this.swigCPtr, this, enable);
	}

	/**
	 * Synchronized so that the finalizer thread and an explicit call cannot both pass the checks
	 * and free twice. After it runs, every method passes pointer 0 to native code.
	 */
	protected synchronized void delete() {
		if (this.swigCPtr != 0L) {
			if (this.swigCMemOwn) {
				this.swigCMemOwn = false;
				megaJNI.delete_MegaPushNotificationSettings(this.swigCPtr);
			}

			this.swigCPtr = 0L;
		}
	}
}
