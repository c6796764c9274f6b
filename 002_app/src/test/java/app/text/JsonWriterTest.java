package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonWriterTest {

  @Test
  public void writesNestedObjectWithEscapesAndParsesItBack() {
    String message = "say \"hi\"\\ tab\t line\n \u00e9/";
    JsonWriter w = new JsonWriter(null, new Object());
    w.beginObject();
    w.writeNameToken("msg", message, 2);
    w.writeName("nested");
    w.beginObject();
    w.writeNameToken("n", "-12.5e3", 3);
    w.writeName("list");
    w.beginArray();
    w.writeValue("a", 2);
    w.writeValue("1", 3);
    w.endArray();
    w.endObject();
    w.endObject();
    String json = w.getOutput();
    assertEquals("{\"msg\":\"say \\\"hi\\\"\\\\ tab\\t line\\n \\u00e9\\/\","
        + "\"nested\":{\"n\":-12.5e3,\"list\":[\"a\",1]}}", json);

    JsonWriter r = new JsonWriter(null, new Object());
    r.pendingName = json;
    r.loadInput();
    assertTrue(r.matchesKey("$.msg"));
    assertEquals("msg", r.getErrorMessage());
    assertEquals(message, r.getErrorDetail());
    assertEquals(JsonCore.STRING, r.getErrorCode());
    assertTrue(r.matchesKey("$.nested.n"));
    assertEquals("-12.5e3", r.getErrorDetail());
    assertEquals(JsonCore.NUMBER, r.getErrorCode());
    assertTrue(r.matchesKey("$.nested.list[1]"));
    assertEquals("1", r.getErrorDetail());
    assertTrue(r.matchesKey("$.nested.list"));
    assertEquals("[\"a\",1]", r.getErrorDetail());
    assertFalse(r.matchesKey("$.nested.missing"));
  }

  @Test
  public void rejectsMalformedJsonAndMisplacedTokens() {
    for (String bad : new String[] {"{\"a\":[1,2}", "{\"a\":\"\\q\"}", "{\"a\":1} x", "{\"a\":\"open"}) {
      JsonWriter r = new JsonWriter(null, new Object());
      r.pendingName = bad;
      assertThrows(bad, CodecException.class, r::loadInput);
    }
    JsonWriter w = new JsonWriter(null, new Object());
    w.beginArray();
    assertThrows(CodecException.class, () -> w.writeName("a"));
    assertThrows(CodecException.class, () -> w.writeValue("12abc", 3));
  }
}
