/*
 * Writes a StructureKind in the same external-tag form the deserializer reads. A fixed variant
 * becomes its bare name string, and Other becomes {"Other": value}. A private mapper, built once
 * for the class, converts the Other payload into a tree before it is written.
 */
package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.io.IOException;

class StructureKindSerializer extends StdSerializer<StructureKind> {
  private static final long serialVersionUID = 1L;
  /**
   * Static, so every serializer instance shares it. It is built once when the class is
   * initialised.
   */
  private static final ObjectMapper MAPPER = createMapper();

  /**
   * Jdk8Module, snake_case naming and NON_NULL inclusion affect only the payload conversion. The
   * configured mapper is passed through JsonMapperFactory.withNativePathSerialization before use.
   */
  private static ObjectMapper createMapper() {
    ObjectMapper mapper = new ObjectMapper()
        .registerModule(new Jdk8Module())
        .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
        .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    return JsonMapperFactory.withNativePathSerialization(mapper);
  }

  StructureKindSerializer() { super(StructureKind.class); }

  @Override
  public void serialize(StructureKind value, JsonGenerator gen, SerializerProvider provider) throws IOException {
    String tag;
    Object inner;
    // Each fixed variant sets inner to null, and Other sets it to its string. The chain follows
    // the permits list, so a new variant needs a branch here and a matching case in the
    // deserializer.
    if (value instanceof StructureKind.Function) { tag = "Function"; inner = null; }
    else if (value instanceof StructureKind.Method) { tag = "Method"; inner = null; }
    else if (value instanceof StructureKind.Class) { tag = "Class"; inner = null; }
    else if (value instanceof StructureKind.Struct) { tag = "Struct"; inner = null; }
    else if (value instanceof StructureKind.Interface) { tag = "Interface"; inner = null; }
    else if (value instanceof StructureKind.Enum) { tag = "Enum"; inner = null; }
    else if (value instanceof StructureKind.Module) { tag = "Module"; inner = null; }
    else if (value instanceof StructureKind.Trait) { tag = "Trait"; inner = null; }
    else if (value instanceof StructureKind.Impl) { tag = "Impl"; inner = null; }
    else if (value instanceof StructureKind.Namespace) { tag = "Namespace"; inner = null; }
    else if (value instanceof StructureKind.Other variantOther) { tag = "Other"; inner = variantOther.value(); }
    else throw new JsonMappingException(gen, "Unknown StructureKind variant: " + value.getClass().getName());
    // A null inner selects the bare-string form. An Other holding null also takes this branch and
    // is written as the string "Other".
    if (inner == null) {
      gen.writeString(tag);
      return;
    }
    gen.writeStartObject();
    gen.writeFieldName(tag);
    // For example, Other("macro") produces {"Other":"macro"}: the string goes through
    // MAPPER.valueToTree as a text node under the tag field.
    gen.writeTree(MAPPER.valueToTree(inner));
    gen.writeEndObject();
  }
}
