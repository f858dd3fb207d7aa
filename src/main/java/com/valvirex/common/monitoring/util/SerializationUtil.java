package com.valvirex.common.monitoring.util;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * 
 * Serialization to/from JSON util.
 * 
 */
public class SerializationUtil {

    /**
     * 
     * Writes Object to JSON string
     * 
     * @param pObject the object to serialize
     * @return the JSON representation of the object
     * @throws JsonGenerationException
     * @throws JsonMappingException
     * @throws IOException
     */
    public static String writeJSON(Object pObject) throws JsonGenerationException, JsonMappingException, IOException {

        // Each call builds a default ObjectMapper, so no settings or state carry over between
        // calls.
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.writeValueAsString(pObject);
    }
    
    /**
     * 
     * Reads an object from a JSON string.
     * 
     * @param pJSON JSON String
     * @param pClazz Object class
     * @return The object representation of the JSON String.
     * @throws JsonGenerationException
     * @throws JsonMappingException
     * @throws IOException
     */
    public static Object readJSON(String pJSON, Class<?> pClazz) throws JsonGenerationException, JsonMappingException, IOException {
        
        ObjectMapper objectMapper = new ObjectMapper();
        // The result is an instance of pClazz typed as Object, and callers cast it. Malformed JSON
        // comes out as one of the declared exceptions.
        return objectMapper.readValue(pJSON, pClazz);
    }
}
