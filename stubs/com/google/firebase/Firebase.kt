// Stand-in for the Firebase SDK's entry object com.google.firebase.Firebase (not served with its
// dependencies). The services hang off it as extensions: analytics, remoteConfig, functions.
package com.google.firebase

object Firebase
