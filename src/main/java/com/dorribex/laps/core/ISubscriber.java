/*
 * An empty marker interface that declares no methods.
 */
package com.dorribex.laps.core;

public interface ISubscriber {
}
