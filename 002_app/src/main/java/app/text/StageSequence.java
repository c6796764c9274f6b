package app.text;

public class StageSequence extends StageChain{
	public StageSequence(){
		// 0x31 is the DER tag for a constructed SET.
		this.type=0x31;
	}
	@Override
	public void writeTo(ByteSink buffer) throws CodecException{
	ByteSink tmpB=new ByteSink();
	for(int i=0;i<this.blocks.size();i++){
		if(this.blocks.get(i)instanceof CodecStage){
			((CodecStage)this.blocks.get(i)).writeTo(tmpB);
		}else{
			// A non-CodecStage element aborts before anything reaches buffer, because elements are
			// encoded into tmpB first.
			throw new CodecException(222, TextFormat.formatPartTwenty(0,46,92));
		}
	}
	tmpB.encodeTag = this.type;
	buffer.write(tmpB.toEncodedValue());
}
	@Override
	public CodecStage createBlock(){
		return new CodecStage();
	}
}
