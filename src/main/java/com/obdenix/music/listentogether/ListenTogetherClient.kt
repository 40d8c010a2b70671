/*
 * Holds a Context and declares no behaviour of its own.
 */
package com.obdenix.music.listentogether

import android.content.Context

class ListenTogetherClient(val context: Context)
