package com.dravenex.dubstepdrumpadsguru;

/** Runs the start command (LauncherRun) with the tests. */
public class LauncherRunTest extends LauncherRun {
}
