package android.common.json;

import android.common.Guid;
import android.text.TextUtils;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.AutowiredObjectDeserializer;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Set;

/**
 * Reads a Guid from its JSON text for fastjson, which the entities that map service replies with
 * JSON.parseObject/parseArray need; null and "" give null. fastjson finds it through
 * META-INF/services/com.alibaba.fastjson.parser.deserializer.AutowiredObjectDeserializer.
 */
public class GuidDeserializer implements AutowiredObjectDeserializer {

    @Override
    public Set<Type> getAutowiredFor() {
        return Collections.<Type>singleton(Guid.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        Object value = parser.parse();
        if (value == null || TextUtils.isEmpty(value.toString())) {
            return null;
        }
        return (T) Guid.parse(value.toString());
    }

    @Override
    public int getFastMatchToken() {
        return JSONToken.LITERAL_STRING;
    }
}
