/*
 * Stand-in for Firebase Realtime Database's DatabaseError. The in-process tree never fails.
 */
package com.google.firebase.database;

public class DatabaseError {
}
