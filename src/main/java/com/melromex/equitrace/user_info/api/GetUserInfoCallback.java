/*
 * Receives GetUserInfo's outcome: parsed user info, or a possibly empty or null message.
 */
package com.melromex.equitrace.user_info.api;

import com.melromex.equitrace.user_info.model.UserInfo;

public interface GetUserInfoCallback {

    void failed(String message);
    void successful(UserInfo userInfo);
}
