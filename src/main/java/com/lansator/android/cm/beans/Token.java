package com.lansator.android.cm.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Token Java Bean Class: an OAuth token with the moment it expires. The app keeps its fields in
 * "cmPrefsFile" (access_token, refresh_token, token_type, expires_in, expires_at).
 *
 */
public class Token {

    /**
     * Seconds the token was valid for when it was received.
     */
    @SerializedName("expires_in")
    @Expose
    private long expiresIn;
    @SerializedName("token_type")
    @Expose
    private String tokenType;
    @SerializedName("refresh_token")
    @Expose
    private String refreshToken;
    @SerializedName("access_token")
    @Expose
    private String accessToken;
    /**
     * Milliseconds since the epoch. 0 (no token stored) counts as expired.
     */
    @SerializedName("expires_at")
    @Expose
    private long expiresAt;

    /**
     * A token just received: it expires expiresIn seconds from now. A null expiresIn gives a
     * token that is already expired.
     */
    public Token(Long expiresIn, String tokenType, String refreshToken, String accessToken) {
        this(expiresIn != null ? expiresIn : 0L, tokenType, refreshToken, accessToken,
                System.currentTimeMillis() + (expiresIn != null ? expiresIn : 0L) * 1000L);
    }

    /**
     * A stored token, with the expiry computed when it was received.
     */
    public Token(long expiresIn, String tokenType, String refreshToken, String accessToken, long expiresAt) {
        this.expiresIn = expiresIn;
        this.tokenType = tokenType;
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
        this.expiresAt = expiresAt;
    }

    /**
     *
     * @return
     * The expiresIn, in seconds
     */
    public long getExpiresIn() {
        return expiresIn;
    }

    /**
     *
     * @return
     * The tokenType
     */
    public String getTokenType() {
        return tokenType;
    }

    /**
     *
     * @return
     * The refreshToken
     */
    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     *
     * @return
     * The accessToken
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     *
     * @return
     * The expiresAt, in milliseconds since the epoch
     */
    public long getExpiresAt() {
        return expiresAt;
    }

    /**
     *
     * @return
     * true once the expiry has been reached
     */
    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }
}
