package app.text;

public class StageSequence extends BlockChainReader{
	public StageSequence(){
		this.type=0x31;
	}
	@Override
	public void writeTo(BerCodec buffer) throws SslException{
	BerCodec tmpB=new BerCodec();
	for(int i=0;i<this.blocks.size();i++){
		if(this.blocks.get(i)instanceof FrameParser){
			((FrameParser)this.blocks.get(i)).writeTo(tmpB);
		}else{
			throw new SslException(222, TextFormat.formatPartTwenty(0,46,92));
		}
	}
	tmpB.encodeTag = this.type;
	buffer.write(tmpB.toEncodedValue());
}
	@Override
	public FrameParser createBlock(){
		return new FrameParser();
	}
}
