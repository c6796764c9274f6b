package app.text;

public class DefaultChain extends SuffixStage{
	/**
	 * Field initialisers run before this body, so stage is already non-null here. bodyCodec and
	 * stage are the same object.
	 */
	public DefaultChain(){
		this.tagCodec.oid=StringConstants.constant07;
		this.bodyCodec=this.stage;
		this.stage.bodyCodec.verify=false;
		this.stage.tagCodec.oid=StringConstants.constant47;
	}
	public SuffixStage stage=new SuffixStage();
}
