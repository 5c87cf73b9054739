/*
 * Turns the two configuration readers, which need the system service, into layers that take no
 * input by composing each after System.live, so callers can build them directly.
 */
package com.weldania.CustomZLayerConfigs

import com.garnercorp.lighthouse.security.auth0.Auth0Configuration
import com.garnercorp.lighthouse.services.environment.config.{LighthouseConfig, lighthouseConfigLayer}
import zio.{Has, Layer}
import zio.config.{ReadError, ZConfig}
import zio.system.System

object CustomAuthLayerConfig {

  /**
   * Config layers that need nothing from their caller: both read Java system properties.
   */
  val lighthouseConfigLayer2: Layer[ReadError[String], Has[LighthouseConfig]] = System.live >>> lighthouseConfigLayer

  val auth0ConfigLayer2: Layer[ReadError[String], Has[Auth0Configuration.Config]] =
    // The '.' delimiter makes a dotted property name map onto the descriptor's nested path.
    System.live >>> ZConfig.fromSystemProperties(Auth0Configuration.descriptor, Some('.'))
}
