package com.jalroza.stream.jalroza

import com.fasterxml.jackson.core.type.TypeReference

// Type token used to read a String value by key on the main page.
class JalrozaMainPageKeyType : TypeReference<String>()
