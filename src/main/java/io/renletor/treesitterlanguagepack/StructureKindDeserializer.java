/*
 * Turns JSON into a StructureKind using external tagging. A fixed variant appears as its bare name
 * string, and Other appears as a single-key object whose key is "Other" and whose value is its
 * string. Any other shape, an unknown name, or a fixed name wrapped in an object throws
 * JsonMappingException.
 */
package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

/**
 * Package-private. It is named by the annotations on StructureKind, on StructureItem's kind
 * component and on its accessor.
 */
class StructureKindDeserializer extends StdDeserializer<StructureKind> {
  private static final long serialVersionUID = 1L;

  StructureKindDeserializer() { super(StructureKind.class); }

  @Override
  public StructureKind deserialize(JsonParser parser, DeserializationContext ctx) throws IOException {
    // Reads the whole value as a tree first, so its shape can be tested before choosing how to
    // decode it.
    JsonNode wire = parser.getCodec().readTree(parser);
    // The text "Class" yields a new Class record. The bare text "Other" falls to default and
    // throws, because Other must carry a value.
    if (wire.isTextual()) {
      StructureKind kind;
      switch (wire.asText()) {
        case "Function": kind = new StructureKind.Function(); break;
        case "Method": kind = new StructureKind.Method(); break;
        case "Class": kind = new StructureKind.Class(); break;
        case "Struct": kind = new StructureKind.Struct(); break;
        case "Interface": kind = new StructureKind.Interface(); break;
        case "Enum": kind = new StructureKind.Enum(); break;
        case "Module": kind = new StructureKind.Module(); break;
        case "Trait": kind = new StructureKind.Trait(); break;
        case "Impl": kind = new StructureKind.Impl(); break;
        case "Namespace": kind = new StructureKind.Namespace(); break;
        default: throw new JsonMappingException(parser, "Unknown StructureKind unit variant: " + wire.asText());
      }
      return kind;
    }
    // The object must have exactly one field. {"Other":"macro"} yields Other("macro"), while {} or
    // an object with two keys falls through to the final exception.
    if (wire.isObject() && wire.size() == 1) {
      String tagValue = wire.fieldNames().next();
      JsonNode contentNode = wire.get(tagValue);
      switch (tagValue) {
        // Fixed variants hold no content, so an object form such as {"Function":null} is rejected.
        case "Function": throw new JsonMappingException(parser, "Externally tagged unit variants must be strings");
        case "Method": throw new JsonMappingException(parser, "Externally tagged unit variants must be strings");
        case "Class": throw new JsonMappingException(parser, "Externally tagged unit variants must be strings");
        case "Struct": throw new JsonMappingException(parser, "Externally tagged unit variants must be strings");
        case "Interface": throw new JsonMappingException(parser, "Externally tagged unit variants must be strings");
        case "Enum": throw new JsonMappingException(parser, "Externally tagged unit variants must be strings");
        case "Module": throw new JsonMappingException(parser, "Externally tagged unit variants must be strings");
        case "Trait": throw new JsonMappingException(parser, "Externally tagged unit variants must be strings");
        case "Impl": throw new JsonMappingException(parser, "Externally tagged unit variants must be strings");
        case "Namespace": throw new JsonMappingException(parser, "Externally tagged unit variants must be strings");
        // The context converts the content node to a String. The string in {"Other":"x"} becomes
        // the variant's value.
        case "Other": return new StructureKind.Other(ctx.readTreeAsValue(contentNode, String.class));
        default: throw new JsonMappingException(parser, "Unknown StructureKind discriminator: " + tagValue);
      }
    }
    // Reached for numbers, booleans, arrays, and objects with zero fields or more than one.
    throw new JsonMappingException(parser, "Expected one externally tagged StructureKind variant");
  }
}
