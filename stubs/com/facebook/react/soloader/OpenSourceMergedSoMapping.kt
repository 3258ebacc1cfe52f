// Stand-in for React Native's merged native-library mapping; no native libraries load here.
package com.facebook.react.soloader

object OpenSourceMergedSoMapping
