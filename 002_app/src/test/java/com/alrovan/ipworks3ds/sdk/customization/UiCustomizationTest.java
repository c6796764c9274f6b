package com.alrovan.ipworks3ds.sdk.customization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.alrovan.ipworks3ds.sdk.customization.UiCustomization.ButtonType;
import com.alrovan.ipworks3ds.sdk.customization.UiCustomization.LabelType;
import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiCustomizationTest {

  @Test
  public void customizationsAreSetAndReadBack() {
    UiCustomization ui = new UiCustomization();
    ToolbarCustomization toolbar = new ToolbarCustomization();
    toolbar.setBackgroundColor("#123456");
    toolbar.setHeaderText("Secure checkout");
    toolbar.setButtonText("Close");
    toolbar.setTextColor("#FFFFFF");
    ui.setToolbarCustomization(toolbar);
    LabelCustomization label = new LabelCustomization();
    label.setHeadingTextColor("#000000");
    label.setHeadingTextFontSize(18);
    label.setTextColor(LabelType.INFO_TEXT, "#333333");
    ui.setLabelCustomization(label);
    TextBoxCustomization textBox = new TextBoxCustomization();
    textBox.setBorderWidth(2);
    textBox.setBorderColor("#FF0000");
    ui.setTextBoxCustomization(textBox);
    ButtonCustomization submit = new ButtonCustomization();
    submit.setBackgroundColor("#00FF00");
    submit.setCornerRadius(8);
    ui.setButtonCustomization(submit, ButtonType.SUBMIT);

    assertSame(toolbar, ui.getToolbarCustomization());
    assertEquals("Secure checkout", ui.getToolbarCustomization().getHeaderText());
    assertSame(label, ui.getLabelCustomization());
    assertEquals("#333333", ui.getLabelCustomization().getTextColor(LabelType.INFO_TEXT));
    assertSame(textBox, ui.getTextBoxCustomization());
    assertSame(submit, ui.getButtonCustomization(ButtonType.SUBMIT));
    assertEquals(8, ui.getButtonCustomization(ButtonType.SUBMIT).getCornerRadius());

    // a getter with nothing set makes an empty customization and keeps it
    ButtonCustomization cancel = ui.getButtonCustomization(ButtonType.CANCEL);
    assertNotNull(cancel);
    assertSame(cancel, ui.getButtonCustomization(ButtonType.CANCEL));
    assertNotNull(new UiCustomization().getLabelCustomization());
  }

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
