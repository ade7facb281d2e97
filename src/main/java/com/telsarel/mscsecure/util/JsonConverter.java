/*
 * Works as Retrofit's Converter, turning reply bodies into objects and request objects into bodies
 * with one shared Jackson ObjectMapper.
 */
package com.telsarel.mscsecure.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

/**
 * For the set-up camera that answers in plain text: a String target gets the body as it is, any
 * other type is read as JSON.
 */
public class JsonConverter implements Converter {
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        try {
            // The whole body is read into memory, in 4096-byte chunks, before it is decoded.
            InputStream in = body.in();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            // The charset comes from the body's MIME type when there is one; otherwise, and when
            // the type names no charset, it is UTF-8.
            String charset = body.mimeType() != null ? MimeUtil.parseCharset(body.mimeType(), "UTF-8") : "UTF-8";
            String text = new String(out.toByteArray(), charset);
            // The type is compared by identity with String.class, so only a plain String target
            // skips JSON parsing.
            if (type == String.class) {
                return text;
            }
            // constructType turns the reflected Type into a Jackson type, so a generic target such
            // as List<X> keeps its element type.
            return objectMapper.readValue(text, objectMapper.getTypeFactory().constructType(type));
        } catch (IOException e) {
            // Read errors and parse errors both come back as ConversionException.
            throw new ConversionException(e);
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        // A String is sent exactly as it is, not as a quoted JSON string.
        if (object instanceof String) {
            return new TypedString((String) object);
        }
        try {
            return new TypedByteArray("application/json; charset=UTF-8", objectMapper.writeValueAsBytes(object));
        } catch (IOException e) {
            // A serialization failure, such as an object Jackson cannot write, is rethrown
            // unchecked as AssertionError, because toBody declares no exception.
            throw new AssertionError(e);
        }
    }
}
