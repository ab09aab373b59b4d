/*
 * Declares encode and decode, each taking the encoder either as an EncoderType or as its name
 * string.
 */
package com.garvolio.common.encoding.service;

import com.garvolio.common.custom.encoding.encoder.EncoderType;

public interface EncodingService {
    String encode(EncoderType type, String origin);

    String decode(EncoderType type, String origin);

    String encode(String type, String origin);

    String decode(String type, String origin);
}
