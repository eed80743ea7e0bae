package com.lansator.android.cm.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * OAuthBean Java Bean Class: the reply of oauth/token. BaseUtils.toToken turns it into a Token.
 *
 */
public class OAuthBean {

    @SerializedName("access_token")
    @Expose
    private String accessToken;
    @SerializedName("token_type")
    @Expose
    private String tokenType;
    /**
     * Seconds. toToken unboxes it, so a reply without it fails the token chain.
     */
    @SerializedName("expires_in")
    @Expose
    private Long expiresIn;
    @SerializedName("refresh_token")
    @Expose
    private String refreshToken;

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
     * The tokenType
     */
    public String getTokenType() {
        return tokenType;
    }

    /**
     *
     * @return
     * The expiresIn
     */
    public Long getExpiresIn() {
        return expiresIn;
    }

    /**
     *
     * @return
     * The refreshToken
     */
    public String getRefreshToken() {
        return refreshToken;
    }
}
