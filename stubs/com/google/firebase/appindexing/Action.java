/*
 * Stand-in for Firebase App Indexing's Action (not served here): a screen the user views.
 */
package com.google.firebase.appindexing;

public class Action {
}
