/*
 * Gives the SSO package one entry point for rendering exceptions, delegating entirely to
 * ExceptionUtilities.buildThrowableFullMessageStack.
 */
package com.brilabex.security.sso;

import com.brilabex.common.exceptions.ExceptionUtilities;

public class SSOUtilities 
{
    public static String buildThrowableFullMessageStack(Throwable throwable)
    {
        return ExceptionUtilities.buildThrowableFullMessageStack(throwable);
    }
}
