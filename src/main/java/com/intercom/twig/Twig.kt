package com.intercom.twig

/**
 * The SDK's logger.
 */
class Twig
