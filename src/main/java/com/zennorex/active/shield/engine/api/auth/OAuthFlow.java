/*
 * Lists four OAuth flow kinds as enum constants, ordered by declaration.
 */
package com.zennorex.active.shield.engine.api.auth;

public enum OAuthFlow {
    accessCode,
    implicit,
    password,
    application
}
