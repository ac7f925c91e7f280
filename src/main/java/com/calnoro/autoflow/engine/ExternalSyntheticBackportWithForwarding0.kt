package com.calnoro.autoflow.engine
