/*
 * Recognises string values that carry inline base64 image data and stores the decoded bytes as an
 * image under the same key; any other value is left alone, with false returned.
 */
package com.lanrarix.template.population.data;

import com.lanrarix.template.population.MutableDataProvider;
import com.lanrarix.template.population.StringInterceptor;
import com.lanrarix.template.population.StringInterceptorException;

import java.io.ByteArrayInputStream;
import java.util.Base64;

/**
 * Turns a value "image:base64:&lt;data&gt;" into an image.
 */
public class Base64ImageStringInterceptor implements StringInterceptor
{
    private static final String PREFIX = "image:base64:";
    /**
     * Stateless, so one shared instance serves every caller.
     */
    private static final Base64ImageStringInterceptor DEFAULT = new Base64ImageStringInterceptor();

    public static Base64ImageStringInterceptor getDefaultInstance()
    {
        return DEFAULT;
    }

    public boolean process(String key, String value, MutableDataProvider dp) throws StringInterceptorException
    {
        if (value == null || !value.startsWith(PREFIX))
        {
            return false;
        }
        try
        {
            // The MIME decoder ignores line breaks and other characters outside the base64
            // alphabet, so wrapped data decodes; trim removes surrounding whitespace first.
            byte[] image = Base64.getMimeDecoder().decode(value.substring(PREFIX.length()).trim());
            dp.setImage(key, new ByteArrayInputStream(image));
            return true;
        }
        catch (IllegalArgumentException e)
        {
            throw new StringInterceptorException("Invalid base64 image data for key " + key, e);
        }
    }
}
