/*
 * Builds the Jackson ObjectMapper that the JSON units each keep statically; every call returns a
 * new, separately configured instance.
 */
package plugins.units.data.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.toolsonair.core.app.fileio.serializer.ColorStringSerializer;

import java.awt.Color;

public class JSONObjectMapperFactory {

	public static ObjectMapper create() {
		ObjectMapper mapper = new ObjectMapper();
		mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
		// Keeps a one-element array written as [x] rather than as the bare element x.
		mapper.disable(SerializationFeature.WRITE_SINGLE_ELEM_ARRAYS_UNWRAPPED);
		SimpleModule module = new SimpleModule();
		// Color values are written through ColorStringSerializer instead of as bean properties.
		module.addSerializer(Color.class, new ColorStringSerializer());
		mapper.registerModule(module);
		return mapper;
	}
}
