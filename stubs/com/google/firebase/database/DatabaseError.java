// Stand-in for the Firebase Realtime Database (not served here): a failed read. The in-memory
// database never fails.
package com.google.firebase.database;

public class DatabaseError {
}
