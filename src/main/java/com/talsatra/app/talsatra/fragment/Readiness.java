/*
 * Declares one boolean query, isReady, for implementing types to answer.
 */
package com.talsatra.app.talsatra.fragment;

public interface Readiness {

    boolean isReady();
}
