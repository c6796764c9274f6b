package app.text;

public class DefaultChain extends ASN1TypedChoiceCodec{
	public DefaultChain(){
		this.tagCodec.value=StringConstants.constant07;
		this.bodyCodec=this.stage;
		this.stage.bodyCodec.verify=false;
		this.stage.tagCodec.value=StringConstants.constant47;
	}
	public ArmorOptions stage=new ArmorOptions();
}
