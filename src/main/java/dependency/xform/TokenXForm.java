/*
 * Rebuilds a tree token by token: xform sends each token through the subclass's xtoken and copies
 * the returned form, tag, head and relation into fresh arrays for a new DTree. TagRelXForm
 * rewrites tags and relations that equal given values.
 */
package dependency.xform;

import dependency.DTree;
import dependency.Token;

public abstract class TokenXForm implements XFormEngine.XForm
{

	protected abstract Token xtoken(Token token);
	
	@Override
	public DTree xform(DTree tree)
	{
		String[] forms = new String[tree.size()];
		String[] tags = new String[tree.size()];
		int[] heads = new int[tree.size()];
		String[] deprels = new String[tree.size()];
		Token[] tokens = tree.tokens();
		
		for (int i = 0; i < tree.size(); i++)
		{
			Token xtoken = this.xtoken(tokens[i]);
			forms[i] = xtoken.getForm();
			tags[i] = xtoken.getTag();
			heads[i] = xtoken.getHead();
			deprels[i] = xtoken.getDeprel();
		}
		
		return new DTree(forms, tags, heads, deprels);
	}
	
	/**
	 * Optional fields in the constructor mean to ignore that field.
	 * Specify all, a pair (From & To for one field), or none.
	 */
	public static class TagRelXForm extends TokenXForm
	{
		private String fromTag, toTag;
		private String fromRel, toRel;
		
		
		public TagRelXForm(String fromTag, String toTag, String fromRel, String toRel)
		{
			this.fromTag = fromTag;
			this.toTag = toTag;
			this.fromRel = fromRel;
			this.toRel = toRel;
		}
		
		
		/**
		 * Tag and relation are tested separately: NN/SBJ with fromTag NN, toTag NNP and fromRel
		 * OBJ gives NNP/SBJ, and if its relation were OBJ it would take toRel as well. A token
		 * matching neither is returned as it is.
		 */
		@Override
		protected Token xtoken(Token token)
		{
			if (this.fromTag != null && token.getTag().equals(this.fromTag))
			{
				if (this.fromRel != null && this.fromRel.equals(token.getDeprel()))
				{
					return new Token(token.getIndex(), token.getForm(), this.toTag, token.getHead(), this.toRel);
				}
				return new Token(token.getIndex(), token.getForm(), this.toTag, token.getHead(), token.getDeprel());
			}
			else if (this.fromRel != null && this.fromRel.equals(token.getDeprel()))
			{
				return new Token(token.getIndex(), token.getForm(), token.getTag(), token.getHead(), this.toRel);
			}
			else
			{
				return token;
			}
		}
		
	}

}
