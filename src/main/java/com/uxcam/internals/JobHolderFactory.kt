package com.uxcam.internals

import com.uxcam.datamodel.DataModelConfig

class JobHolderFactory private constructor() : Function0<Any> {
  /**
   * Each call builds a new JobHolder with the configured tick interval.
   */
  override fun invoke() = JobHolder(DataModelConfig.tickIntervalMs)
  companion object {
    val instance = JobHolderFactory()
  }
}
