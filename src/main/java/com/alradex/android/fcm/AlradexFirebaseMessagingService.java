package com.alradex.android.fcm;

/**
 * Declares no members and extends only Object.
 */
public class AlradexFirebaseMessagingService {
}
