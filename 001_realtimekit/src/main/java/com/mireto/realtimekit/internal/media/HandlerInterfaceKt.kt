package com.mireto.realtimekit.internal.media
