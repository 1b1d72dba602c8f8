// Stand-in for Firebase Auth's AuthResult (the app uses it as a type argument only).
package com.google.firebase.auth;

public interface AuthResult {
}
