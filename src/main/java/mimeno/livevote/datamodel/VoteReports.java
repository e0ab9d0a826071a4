/*
 * Wraps a single Vote as the detail of a report, with a plain getter and setter.
 */
package mimeno.livevote.datamodel;

public class VoteReports {

	/**
	 * 投票详情
	 */
	private Vote voteDetail;

	public Vote getVoteDetail() {
		return voteDetail;
	}

	public void setVoteDetail(Vote voteDetail) {
		this.voteDetail = voteDetail;
	}

}
