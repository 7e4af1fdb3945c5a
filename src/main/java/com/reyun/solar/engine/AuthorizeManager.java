package com.reyun.solar.engine;

/**
 * Made by Global.initialize; the SDK asks for no authorization of its own, so it holds nothing.
 */
public final class AuthorizeManager {
}
