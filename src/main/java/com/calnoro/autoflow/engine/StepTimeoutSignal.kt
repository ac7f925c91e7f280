package com.calnoro.autoflow.engine

/** 스텝 시간 초과 신호. [deadlineId]로 어느 deadline이 만료됐는지 구분한다. */
class StepTimeoutSignal(val deadlineId: Long) : Exception("step timed out", null, false, false)
