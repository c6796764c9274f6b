package com.alrovan.ipworks3ds.sdk.customization;

import static org.junit.Assert.assertThrows;

import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiCustomizationTest {

  @Test
  public void badColourSizeFontNameAndNullTypeAreRejected() {
    UiCustomization ui = new UiCustomization();
    LabelCustomization label = new LabelCustomization();
    assertThrows(InvalidInputException.class, () -> new ButtonCustomization().setBackgroundColor("123456"));
    assertThrows(InvalidInputException.class, () -> ui.setBackground(""));
    assertThrows(InvalidInputException.class, () -> label.setHeadingTextFontSize(-1));
    assertThrows(InvalidInputException.class, () -> new TextBoxCustomization().setCornerRadius(-2));
    assertThrows(InvalidInputException.class, () -> label.setHeadingTextFontName(""));
    assertThrows(InvalidInputException.class, () -> ui.setButtonCustomization(new ButtonCustomization(), null));
    assertThrows(InvalidInputException.class, () -> ui.getButtonCustomization(null));
    assertThrows(InvalidInputException.class, () -> ui.setToolbarCustomization(null));
  }
}
