package com.tallaria.ageofkings;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {
}
