/*
 * Holds one cached access token, the key it was cached under and the time after which it counts as
 * expired. Equality, hashing and the text form all use those three fields.
 */
package com.telrevel.doc.chat.bot;

public class AccessTokenInfo {
	private String lastKey;
	/**
	 * Absolute deadline in epoch milliseconds. The messenger sets it to the fetch time plus the
	 * token lifetime, less two minutes.
	 */
	private Long expireEndTime;
	private String accessToken;

	public String getLastKey() {
		return lastKey;
	}

	public Long getExpireEndTime() {
		return expireEndTime;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setLastKey(String lastKey) {
		this.lastKey = lastKey;
	}

	public void setExpireEndTime(Long expireEndTime) {
		this.expireEndTime = expireEndTime;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof AccessTokenInfo)) return false;
		AccessTokenInfo other = (AccessTokenInfo) o;
		// Asking the other object as well keeps equality symmetric when a subclass overrides
		// canEqual to reject plain instances.
		if (!other.canEqual(this)) return false;
		Long this$expireEndTime = getExpireEndTime(), other$expireEndTime = other.getExpireEndTime();
		if (this$expireEndTime == null ? other$expireEndTime != null : !((Object) this$expireEndTime).equals(other$expireEndTime))
			return false;
		Object this$lastKey = getLastKey(), other$lastKey = other.getLastKey();
		if (this$lastKey == null ? other$lastKey != null : !((Object) this$lastKey).equals(other$lastKey))
			return false;
		Object this$accessToken = getAccessToken(), other$accessToken = other.getAccessToken();
		return this$accessToken == null ? other$accessToken == null : ((Object) this$accessToken).equals(other$accessToken);
	}

	protected boolean canEqual(Object other) {
		return other instanceof AccessTokenInfo;
	}

	@Override
	public int hashCode() {
		// Each field folds in as result * 59 plus its hash, with 43 standing for null. With all
		// three fields null, the result is ((1*59+43)*59+43)*59+43 = 357642.
		int PRIME = 59;
		int result = 1;
		Long $expireEndTime = getExpireEndTime();
		result = result * 59 + (($expireEndTime == null) ? 43 : $expireEndTime.hashCode());
		Object $lastKey = getLastKey();
		result = result * 59 + (($lastKey == null) ? 43 : $lastKey.hashCode());
		Object $accessToken = getAccessToken();
		return result * 59 + (($accessToken == null) ? 43 : $accessToken.hashCode());
	}

	@Override
	public String toString() {
		return "TokenBean(lastKey=" + getLastKey() + ", expireEndTime=" + getExpireEndTime() + ", accessToken=" + getAccessToken() + ")";
	}
}
