package com.caldalor.zbj.json;

/** Reply of the logout call; its caller clears the session whatever the reply holds. */
public class LogoutResult {
}
