package com.google.firebase

object Firebase
