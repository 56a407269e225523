/*
 * Declares an empty event type that carries no fields or methods.
 */
package com.obvara.transit.event;

public class RouteFavouriteInvalidEvent {
}
