/*
 * Action names for registration broadcasts; MyFCMService sends REGISTRATION_COMPLETE with the new
 * token in the "token" extra.
 */
package com.calreto.hero60global;

public class GCMPreferences
{
    public static final String REGISTRATION_GENERATING = "registrationGenerating";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String REGISTRATION_READY = "registrationReady";
}
