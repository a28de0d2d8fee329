package com.zenmevan.nudgecorev2.utility

/** A custom API's config "method" is the ordinal plus one. */
enum class ApiMethod { GET, PUT, POST, DELETE }
