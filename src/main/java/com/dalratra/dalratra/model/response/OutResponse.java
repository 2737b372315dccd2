package com.dalratra.dalratra.model.response;

import c.b.c.x.c_2;

/**
 * Holds the string read from the "output" key.
 */
public final class OutResponse {

    @c_2("output")
    private String mOutput;
}
