/*
 * Resolves an encoder in two steps: the type name becomes an EncoderType, then the Spring bean
 * named by that type's code() is fetched and cast to Encodeable. The string overloads delegate to
 * the enum overloads. A null origin is passed on as an empty string, and any lookup failure yields
 * a null result instead of an exception.
 */
package com.garvolio.common.encoding.service;

import com.garvolio.common.custom.encoding.Encodeable;
import com.garvolio.common.custom.encoding.encoder.EncoderType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class EncodingServiceImpl implements EncodingService {

    // 1) Logger 초기화
    private static final Logger LOG = LoggerFactory.getLogger(EncodingServiceImpl.class);

    @Autowired
    private ApplicationContext appContext;

    @Override
    public String encode(String type, String origin) {
        EncoderType encoderType = strTypeToEnumEncoderType(type);
        return encode(encoderType, origin);
    }

    @Override
    public String encode(EncoderType type, String origin) {
        Encodeable encoder = getEncoder(type);
        return encoder != null ? encoder.encode(origin == null ? "": origin) : null;
    }

    @Override
    public String decode(String type, String origin) {
        EncoderType decoderType = strTypeToEnumEncoderType(type);
        return decode(decoderType, origin);
    }

    @Override
    public String decode(EncoderType type, String origin) {
        Encodeable encoder = getEncoder(type);
        return encoder != null? encoder.decode( origin == null ? "" : origin) : null;
    }

    public EncoderType strTypeToEnumEncoderType(String type) {
        // The name is uppercased before valueOf, so "aes256" and "AES256" resolve alike. Null
        // becomes "", which fails valueOf and returns null.
        type = type != null ? type.toUpperCase() : "";
        try {
            return EncoderType.valueOf(type);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private Encodeable getEncoder(EncoderType encoderType) {
        Encodeable encoder = null;
        try {
            // A null type makes code() throw NullPointerException, and the catch turns that into a
            // null encoder. A missing bean, or one that is not Encodeable, also gives null.
            encoder = (Encodeable) appContext.getBean(encoderType.code());
        } catch (Exception e) {
            // 정의되지 않은 인코딩 혹은 디코딩 요청시 null
            e.printStackTrace();
            LOG.debug("------------------------------------- not exist encoder type ... [aes256, sha256, sha512, base64] possible only");
        }
        return encoder;
    }
}
